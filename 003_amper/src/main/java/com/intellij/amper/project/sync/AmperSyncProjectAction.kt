/*
 * Starts a background sync of the linked Amper project's root, marked as asked for by the user,
 * and does nothing for projects not linked to Amper.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.amperCoroutineScope
import com.intellij.amper.project.AmperProjectManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.platform.backend.observation.launchTracked

/** Syncs the linked Amper project. */
class AmperSyncProjectAction : DumbAwareAction() {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val manager = AmperProjectManager.getInstance(project)
        if (!manager.isAmperProject) return
        // launchTracked lets waiters such as Observation.awaitConfiguration see this sync until it
        // ends.
        project.amperCoroutineScope().launchTracked {
            AmperSyncManager.getInstance(project).sync(AmperSyncTaskDescriptor(manager.projectRoot, explicitReload = true))
        }
    }
}
