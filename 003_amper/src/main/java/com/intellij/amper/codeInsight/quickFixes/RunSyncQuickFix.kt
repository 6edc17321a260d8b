/*
 * Offers the project sync as an intention that is available in every file and editor. It runs by
 * calling `AmperSyncProjectAction` directly with a hand-built event.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.project.sync.AmperSyncProjectAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** Syncs the project, so that what the editor shows of dependency resolution is current again. */
class RunSyncQuickFix : IntentionAction {
    override fun getText(): String = familyName
    override fun getFamilyName(): String = AmperBundle.message("quickfix.run.sync")
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = true
    /**
     * The sync action is started from `invoke` without the platform wrapping it in a write action.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // Neither the editor nor the file is passed on; the event's data context holds only the
        // project.
        AmperSyncProjectAction().actionPerformed(AnActionEvent(SimpleDataContext(mapOf(CommonDataKeys.PROJECT to project))))
    }
}
