package com.intellij.amper.codeInsight

import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.schema.ProductType

/**
 * The product type a constructor reference of the Amper language stands for, e.g. `jvmApp` for
 * "jvm/app" and `jvmAmperPlugin` for "jvm/amper-plugin"; null for other names.
 */
fun PsiElement.getProjectedProductTypeText(): String? = ProductType.entries.map { it.value }.firstOrNull { value ->
    value.split('/', '-').mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar(Char::uppercase) }.joinToString("") == text
}
