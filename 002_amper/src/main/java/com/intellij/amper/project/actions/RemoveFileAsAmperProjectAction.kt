/*
 * Offers unlinking the open Amper project through its project file. The action is shown only for a
 * recognized project file, in an Amper project, whose directory is the project root. Running it
 * unlinks the project by that directory's path.
 */
package com.intellij.amper.project.actions

import com.intellij.amper.project.AmperOpenProjectProvider
import com.intellij.amper.project.AmperProjectManager
import com.intellij.openapi.actionSystem.AnActionEvent

class RemoveFileAsAmperProjectAction : AmperProjectAction() {
    override fun isAvailable(e: AnActionEvent): Boolean {
        val context = e.dataContext
        val project = e.project ?: return false
        val file = getSelectedFile(context) ?: return false

        val projectManager = AmperProjectManager.getInstance(project)
        return (
            AmperOpenProjectProvider().isProjectFile(file) &&
                    projectManager.isAmperProject &&
                    projectManager.projectRoot == file.parent?.toNioPath()
            )
    }

    override suspend fun actionPerformedAsync(e: AnActionEvent) {
        val context = e.dataContext
        val project = e.project ?: return
        val file = getSelectedFile(context) ?: return

        // A file without a parent directory ends the action silently.
        AmperOpenProjectProvider().unlinkProject(project, file.parent?.path ?: return)
    }
}
