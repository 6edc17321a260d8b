package com.intellij.amper.lang

import com.intellij.psi.PsiElement

/** Any element of an Amper file. */
interface AmperElement : PsiElement

/** A value: an object or collection, a literal, a reference or an invocation. */
interface AmperValue : AmperElement

/** An element that calls something, such as `maven("g:a:v")`. */
interface AmperInvocationElement : AmperElement {
    val invocationExpression: AmperInvocationExpression
}
