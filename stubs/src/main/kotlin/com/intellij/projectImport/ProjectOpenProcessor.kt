// Stand-in for the IDE host's project-open processors (`projectOpenProcessor` in plugin.xml).
package com.intellij.projectImport

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

abstract class ProjectOpenProcessor {
    abstract val name: String
    open val icon: Icon? get() = null

    abstract fun canOpenProject(file: VirtualFile): Boolean

    abstract fun doOpenProject(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project?

    open suspend fun openProjectAsync(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? =
        doOpenProject(virtualFile, projectToClose, forceOpenInNewFrame)

    companion object {
        @JvmField
        val EXTENSION_POINT_NAME = ExtensionPointName<ProjectOpenProcessor>("com.intellij.projectOpenProcessor")
    }
}
