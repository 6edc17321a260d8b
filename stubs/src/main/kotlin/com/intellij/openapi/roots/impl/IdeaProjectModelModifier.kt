// Stand-in for the IDE host's own project-model modifier: adds the dependency to the module's
// entity in the workspace model.
package com.intellij.openapi.roots.impl

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.DependencyScope
import com.intellij.openapi.roots.JavaProjectModelModifier
import com.intellij.openapi.roots.libraries.Library
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.workspaceModel.ide.legacyBridge.findLibraryEntity
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import com.intellij.platform.workspace.jps.entities.DependencyScope as EntityScope

/**
 * addExternalLibraryDependency and changeLanguageLevel are not overridden, so they give null here,
 * unlike the IDE host's modifier, which performs both.
 */
class IdeaProjectModelModifier(private val project: Project) : JavaProjectModelModifier() {
    override fun addModuleDependency(from: Module, to: Module, scope: DependencyScope, exported: Boolean): Promise<Void?> =
        add(from, ModuleDependency(ModuleId(to.name), exported, EntityScope.valueOf(scope.name), false))

    override fun addLibraryDependency(from: Module, library: Library, scope: DependencyScope, exported: Boolean): Promise<Void?>? {
        // A library missing from the snapshot gives null here; the IDE host's modifier always adds
        // it.
        val entity = library.findLibraryEntity(project.workspaceModel.currentSnapshot) ?: return null
        return add(from, LibraryDependency(entity.symbolicId, exported, EntityScope.valueOf(scope.name)))
    }

    private fun add(module: Module, dependency: ModuleDependencyItem): Promise<Void?> {
        runBlocking {
            project.workspaceModel.update("Add dependency") { storage ->
                val entity = storage.resolve(ModuleId(module.name)) ?: return@update
                if (dependency !in entity.dependencies) storage.modifyEntity(ModuleEntity.Builder::class.java, entity) { dependencies.add(dependency) }
            }
        }
        return AsyncPromise<Void?>().apply { setResult(null) }
    }
}
