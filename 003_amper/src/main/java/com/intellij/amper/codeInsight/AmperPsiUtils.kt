package com.intellij.amper.codeInsight

import com.intellij.amper.isAmperFile
import com.intellij.psi.PsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker

/**
 * True for elements of Amper module, template, project and plugin files, also in their completion copies.
 */
fun PsiElement.isAmperElement(): Boolean = containingFile?.originalFile?.isAmperFile() == true

/**
 * The walker that reads this element's file as objects, arrays and literals (YAML or the Amper language).
 */
val PsiElement.psiWalker: JsonLikePsiWalker?
    get() = JsonLikePsiWalker.getWalker(this)
