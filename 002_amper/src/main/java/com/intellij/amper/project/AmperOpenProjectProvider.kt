package com.intellij.amper.project

import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperProjectFile
import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.sync.AmperSyncManager
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.openapi.externalSystem.importing.AbstractOpenProjectProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.storage.MutableEntityStorage

/**
 * Opens, links and unlinks Amper projects: a directory holding a project or module file, or such a file.
 */
class AmperOpenProjectProvider : AbstractOpenProjectProvider() {
    public override fun isProjectFile(file: VirtualFile): Boolean = file.isAmperProjectFile() || file.isAmperModuleFile()

    /**
     * Links the directory of [projectFile] as the project root and syncs it.
     */
    override suspend fun linkToExistingProjectAsync(projectFile: VirtualFile, project: Project) {
        val projectRoot = (if (projectFile.isDirectory) projectFile else projectFile.parent ?: return).toNioPath()
        AmperProjectManager.getInstance(project).link(projectRoot)
        AmperSyncManager.getInstance(project).scheduleSync(AmperSyncTaskDescriptor(projectRoot, explicitReload = true))
    }

    /**
     * Unlinks the root and drops what sync made of it.
     */
    override suspend fun unlinkProject(project: Project, externalProjectPath: String) {
        AmperProjectManager.getInstance(project).unlink(externalProjectPath)
        project.workspaceModel.update("Unlink Amper project") {
            it.replaceBySource({ source -> source is AmperEntitySource }, MutableEntityStorage.create())
        }
    }
}
