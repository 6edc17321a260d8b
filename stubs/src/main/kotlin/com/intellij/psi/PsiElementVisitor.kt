// Stand-in for the IDE host's PSI visitors and generic token types.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

abstract class PsiElementVisitor {
    /**
     * Empty here; IntelliJ's checks for cancellation of the running progress.
     */
    open fun visitElement(element: PsiElement) {}
    open fun visitFile(file: PsiFile) = visitElement(file)

    companion object {
        @JvmField val EMPTY_VISITOR: PsiElementVisitor = object : PsiElementVisitor() {}
    }
}

object TokenType {
    @JvmField val WHITE_SPACE = IElementType("WHITE_SPACE", Language.ANY)
    @JvmField val BAD_CHARACTER = IElementType("BAD_CHARACTER", Language.ANY)
    @JvmField val ERROR_ELEMENT = IElementType("ERROR_ELEMENT", Language.ANY)
}
