package com.intellij.amper.lang

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiNamedElement

/** `key = value` or `key { ... }`; the key is an identifier or a string. */
class AmperProperty(node: ASTNode) : ASTWrapperPsiElement(node), AmperElement, PsiNamedElement {
    override fun getName(): String? = StringUtil.unquoteString(node.firstChildNode.text)

    val value: AmperValue? get() = children.filterIsInstance<AmperValue>().firstOrNull()
}

/** `@name`, e.g. `@jvm`. */
class AmperContextName(node: ASTNode) : ASTWrapperPsiElement(node), AmperElement

/** An element under context names: a statement or a block. */
abstract class AmperContextualElement(node: ASTNode) : ASTWrapperPsiElement(node), AmperElement {
    val contextNameList: List<AmperContextName> get() = children.filterIsInstance<AmperContextName>()
}

/** Context names followed by one property or item: `@jvm dependencies { ... }`. */
class AmperContextualStatement(node: ASTNode) : AmperContextualElement(node) {
    /** The property or item; after a syntax error, the last context name. */
    val objectElement: PsiElement get() = children.lastOrNull { it !is AmperContextName && it !is PsiErrorElement } ?: lastChild!!
}

/** Context names followed by statements in braces: `@jvm @android { ... }`. */
class AmperContextBlock(node: ASTNode) : AmperContextualElement(node)
