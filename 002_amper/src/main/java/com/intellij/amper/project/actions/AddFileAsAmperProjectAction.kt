/*
 * Offers linking the selected file as an Amper project. The action is shown only when a project is
 * open, a file is selected, that file is a recognized project file and the open project is not yet
 * Amper.
 */
package com.intellij.amper.project.actions

import com.intellij.amper.project.AmperOpenProjectProvider
import com.intellij.amper.project.AmperProjectManager
import com.intellij.openapi.actionSystem.AnActionEvent

class AddFileAsAmperProjectAction : AmperProjectAction() {
    override fun isAvailable(e: AnActionEvent): Boolean {
        val context = e.dataContext
        val project = e.project ?: return false
        val file = getSelectedFile(context) ?: return false

        val projectManager = AmperProjectManager.getInstance(project)
        // Once the project is Amper, this action hides and the remove action can take over.
        return AmperOpenProjectProvider().isProjectFile(file) && !projectManager.isAmperProject
    }

    override suspend fun actionPerformedAsync(e: AnActionEvent) {
        val context = e.dataContext
        val project = e.project ?: return
        val file = getSelectedFile(context) ?: return

        // This runs inside the base class's coroutine. The event here holds only the project and
        // file copied at click time.
        AmperOpenProjectProvider().linkToExistingProjectAsync(file, project)
    }
}
