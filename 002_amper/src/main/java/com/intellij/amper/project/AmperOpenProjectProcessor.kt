/*
 * Lets the IDE open Amper projects by routing every request to one AmperOpenProjectProvider
 * instance. canOpenProject defers to the provider as well. The blocking doOpenProject path runs
 * the provider's openProject behind a modal progress dialog with a bundled title, while
 * openProjectAsync calls the same method directly from the caller's coroutine.
 */
package com.intellij.amper.project

import com.intellij.amper.AmperBundle
import com.intellij.amper.icons.AmperIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.projectImport.ProjectOpenProcessor

import javax.swing.Icon

class AmperOpenProjectProcessor : ProjectOpenProcessor() {
    private val projectProvider = AmperOpenProjectProvider()

    override val name = "Amper"
    override val icon: Icon
        get() = AmperIcons.FileType
    override fun canOpenProject(file: VirtualFile) = projectProvider.canOpenProject(file)

    override fun doOpenProject(
        virtualFile: VirtualFile,
        projectToClose: Project?,
        forceOpenInNewFrame: Boolean,
    ) = runWithModalProgressBlocking(
        ModalTaskOwner.guess(),
        AmperBundle.message("sync.project.modal.progress.title"),
    ) {
        // Runs inside the modal progress coroutine; its result becomes doOpenProject's return
        // value.
        projectProvider.openProject(virtualFile, projectToClose, forceOpenInNewFrame)
    }

    override suspend fun openProjectAsync(
        virtualFile: VirtualFile,
        projectToClose: Project?,
        forceOpenInNewFrame: Boolean,
    ) = projectProvider.openProject(virtualFile, projectToClose, forceOpenInNewFrame)
}
