package com.intellij.amper.lang

import com.intellij.amper.codeInsight.AmperReferenceProvider
import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext

/**
 * Braces holding properties (an object) or bare items (a collection), optionally after a type
 * reference such as `jvmApp { ... }`.
 */
class AmperObject(node: ASTNode) : ASTWrapperPsiElement(node), AmperValue {
    val constructorReference: AmperReferenceExpression? get() = firstChild as? AmperReferenceExpression

    /** The properties, statements, context blocks and items between the braces. */
    val objectElementList: List<PsiElement> get() = children.filter { it !== constructorReference && it !is PsiErrorElement }
}

/** A number or boolean; [AmperStringLiteral] for strings. */
open class AmperLiteral(node: ASTNode) : ASTWrapperPsiElement(node), AmperValue {
    /** The references the plug-in gives values (a `"$libs.x"` dependency, a `modules` entry). */
    override fun getReferences(): Array<PsiReference> = AmperReferenceProvider().getReferencesByElement(this, ProcessingContext())
}

class AmperStringLiteral(node: ASTNode) : AmperLiteral(node)

/** A name such as `jvm`, or a qualified one such as `$libs.foo`, whose qualifier is a reference too. */
class AmperReferenceExpression(node: ASTNode) : ASTWrapperPsiElement(node), AmperValue

/** `name(arguments)`; the callee name is the first child. */
class AmperInvocationExpression(node: ASTNode) : ASTWrapperPsiElement(node), AmperValue, AmperInvocationElement {
    override val invocationExpression: AmperInvocationExpression get() = this

    val arguments: List<PsiElement> get() = children.filterIsInstance<AmperValue>()
}
