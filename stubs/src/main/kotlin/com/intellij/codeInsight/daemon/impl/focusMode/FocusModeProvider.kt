// Stand-in for the IDE host's focus mode: a language's provider (`focusModeProvider`) gives the
// zones the editor may focus on.
package com.intellij.codeInsight.daemon.impl.focusMode

import com.intellij.openapi.util.Segment
import com.intellij.psi.PsiFile

interface FocusModeProvider {
    fun calcFocusZones(file: PsiFile): List<Segment>
}
