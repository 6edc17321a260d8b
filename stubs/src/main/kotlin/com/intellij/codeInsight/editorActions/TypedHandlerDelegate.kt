// Stand-in for the IDE host's handlers of typed characters, registered as `typedHandler`: after a character is
// typed each may open completion.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

abstract class TypedHandlerDelegate {
    enum class Result { STOP, CONTINUE }

    /** Called before [charTyped] is inserted; STOP keeps the handlers after this one from being asked. */
    open fun checkAutoPopup(charTyped: Char, project: Project, editor: Editor, file: PsiFile): Result = Result.CONTINUE
}
