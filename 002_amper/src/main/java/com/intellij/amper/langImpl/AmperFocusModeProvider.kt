/*
 * Marks every Amper object and context block as a focus zone, walking the PSI tree in post-order
 * so nested regions are listed before the regions that enclose them.
 */
package com.intellij.amper.langImpl

import com.intellij.amper.lang.AmperContextBlock
import com.intellij.amper.lang.AmperObject
import com.intellij.codeInsight.daemon.impl.focusMode.FocusModeProvider
import com.intellij.openapi.util.Segment
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser

class AmperFocusModeProvider : FocusModeProvider {
    override fun calcFocusZones(file: PsiFile): List<Segment> {
        return SyntaxTraverser.psiTraverser(file)
            .postOrderDfsTraversal()
            .filter { it is AmperObject || it is AmperContextBlock }
            .map { it.textRange }
            .toList()
    }
}
