// Stand-in for the IDE host's base of "open or link an external project" providers.
package com.intellij.openapi.externalSystem.importing

import com.intellij.openapi.project.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

abstract class AbstractOpenProjectProvider {
    protected abstract fun isProjectFile(file: VirtualFile): Boolean

    abstract suspend fun linkToExistingProjectAsync(projectFile: VirtualFile, project: Project)

    open fun canOpenProject(file: VirtualFile): Boolean =
        if (file.isDirectory) file.children.any(::isProjectFile) else isProjectFile(file)

    /** Opens the directory of [projectFile] (or [projectFile] itself when it is one) and links it before the project opens. */
    open suspend fun openProject(projectFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? {
        val directory = if (projectFile.isDirectory) projectFile else projectFile.parent ?: return null
        val options = OpenProjectTask(forceOpenInNewFrame, projectToClose, isNewProject = true, beforeOpen = { project ->
            linkToExistingProjectAsync(projectFile, project)
            true
        })
        return ProjectManagerEx.getInstanceEx().openProjectAsync(directory.toNioPath(), options)
    }

    suspend fun linkToExistingProjectAsync(externalProjectPath: String, project: Project) {
        val file = LocalFileSystem.getInstance().findFileByNioFile(Path.of(externalProjectPath)) ?: return
        linkToExistingProjectAsync(file, project)
    }

    open suspend fun unlinkProject(project: Project, externalProjectPath: String) {}
}
