// Stand-in for the build tool's frontend library: where a value of the model was written.
package org.jetbrains.amper.frontend.api

import com.intellij.psi.PsiElement

interface Trace

/** The value was read from this element of a module, template or project file. */
class PsiTrace(val psiElement: PsiElement) : Trace

data class TraceableString(val value: String, val trace: Trace?)
