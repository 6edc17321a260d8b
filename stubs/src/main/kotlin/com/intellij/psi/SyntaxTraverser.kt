// Stand-in for the IDE host's PSI traverser.
package com.intellij.psi

class SyntaxTraverser private constructor(private val root: PsiElement) {
    /** The root and every element below it, leaves included, each after its children. */
    fun postOrderDfsTraversal(): List<PsiElement> = buildList {
        fun visit(element: PsiElement) {
            generateSequence(element.firstChild) { it.nextSibling }.forEach(::visit)
            add(element)
        }
        visit(root)
    }

    companion object {
        @JvmStatic fun psiTraverser(root: PsiElement): SyntaxTraverser = SyntaxTraverser(root)
    }
}
