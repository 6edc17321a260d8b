// Stand-in for the IDE host's project-model modifiers (`projectModelModifier` in plugin.xml, one per
// project): what a Java quick fix calls to add a module, library or Maven library dependency; the
// first modifier answering with a promise does the job.
package com.intellij.openapi.roots

import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.libraries.Library
import com.intellij.pom.java.LanguageLevel
import org.jetbrains.concurrency.Promise

abstract class JavaProjectModelModifier {
    open fun addModuleDependency(from: Module, to: Module, scope: DependencyScope, exported: Boolean): Promise<Void?>? = null
    open fun addLibraryDependency(from: Module, library: Library, scope: DependencyScope, exported: Boolean): Promise<Void?>? = null
    open fun addExternalLibraryDependency(modules: Collection<Module>, descriptor: ExternalLibraryDescriptor, scope: DependencyScope): Promise<Void?>? = null
    open fun changeLanguageLevel(module: Module, level: LanguageLevel): Promise<Void?>? = null

    companion object {
        @JvmField val EP_NAME = ProjectExtensionPointName<JavaProjectModelModifier>("com.intellij.projectModelModifier")
    }
}
