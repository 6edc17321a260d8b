/*
 * Schedules the completion popup whenever "$" is typed in an Amper file, so "$"-prefixed variants
 * appear without explicit invocation. It always returns CONTINUE, so other typed handlers still
 * run.
 */
package com.intellij.amper.codeInsight.completion

import com.intellij.amper.isAmperFile
import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

internal class AmperDollarTypedHandler : TypedHandlerDelegate() {
    override fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result {
        if (!file.isAmperFile()) return Result.CONTINUE
        if (charTyped != '$') return Result.CONTINUE
        AutoPopupController.getInstance(project).scheduleAutoPopup(editor)
        return Result.CONTINUE
    }
}
