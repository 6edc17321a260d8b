// Stand-in for the build tool's frontend library: where a value of the model was written.
package org.jetbrains.amper.frontend.api

import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.tree.TreeValue

sealed interface Trace {
    /** The value this one takes precedence over, if any. */
    val precedingValue: TreeValue<*>? get() = null
}

/** The value was read from this element of a module, template, project or catalog file. */
class PsiTrace(val psiElement: PsiElement, override val precedingValue: TreeValue<*>? = null) : Trace

/** The value is the tool's default; [precedingValue] is a value it stands in for, if any. */
class DefaultTrace(override val precedingValue: TreeValue<*>?) : Trace

/** The value is an entry of the catalog the tool itself defines. */
object BuiltinCatalogTrace : Trace

/** The value was given by a reference that resolved to [resolvedValue]. */
class ResolvedReferenceTrace(val resolvedValue: Traceable) : Trace

/** The value was computed from the value defined at [definitionTrace]. */
class TransformedValueTrace(val definitionTrace: Trace) : Trace

interface Traceable {
    val trace: Trace?
}

data class TraceableString(val value: String, override val trace: Trace?) : Traceable {
    override fun toString() = value
}
