/*
 * Base for the Amper project actions. The platform calls update, which shows or hides the action
 * through isAvailable. On a click, actionPerformed copies the project and the selected file into a
 * new data context. It then launches actionPerformedAsync in the project's coroutine scope, so
 * subclasses should read only those two keys from the event.
 */
package com.intellij.amper.project.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.launch

abstract class AmperProjectAction : DumbAwareAction() {

    protected abstract fun isAvailable(e: AnActionEvent): Boolean
    protected abstract suspend fun actionPerformedAsync(e: AnActionEvent)

    override fun getActionUpdateThread(): ActionUpdateThread {
        // Update runs on a background thread, so isAvailable must not rely on UI-thread-only
        // state.
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        // Enabled and visible are set together, so an unavailable action is hidden rather than
        // greyed out.
        e.presentation.isEnabledAndVisible = isAvailable(e)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // The event's data is valid only until this returns, so the coroutine gets a copy of it.
        val data = SimpleDataContext(mapOf(CommonDataKeys.PROJECT to project, CommonDataKeys.VIRTUAL_FILE to getSelectedFile(e.dataContext)))
        // The launched coroutine outlives this call and belongs to the project service's scope.
        project.service<CoroutineScopeProvider>().cs.launch {
            // The rebuilt event keeps the original place and presentation.
            actionPerformedAsync(AnActionEvent(data, e.place, e.presentation))
        }
    }

    protected fun getSelectedFile(context: DataContext): VirtualFile? = CommonDataKeys.VIRTUAL_FILE.getData(context)
}
