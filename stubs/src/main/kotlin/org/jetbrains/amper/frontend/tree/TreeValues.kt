// Stand-in for the build tool's frontend library: the values of a module and its templates as a tree,
// each value with the contexts (platforms) it is set for.
package org.jetbrains.amper.frontend.tree

import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.api.Trace
import org.jetbrains.amper.frontend.messages.extractPsiElementOrNull

sealed class TreeValue<out T>(val value: T, val trace: Trace, val contexts: Set<String>)

class ScalarValue(value: String, trace: Trace, contexts: Set<String>) : TreeValue<String>(value, trace, contexts)

class ListValue(value: List<TreeValue<*>>, trace: Trace, contexts: Set<String>) : TreeValue<List<TreeValue<*>>>(value, trace, contexts)

/** An object; before refining, a key may hold several values (e.g. `release` for all platforms and for `@jvm`). */
class MapLikeValue(value: List<Property>, trace: Trace, contexts: Set<String>) : TreeValue<List<MapLikeValue.Property>>(value, trace, contexts) {
    /** [kTrace] is the property element. */
    class Property(val key: String, val kTrace: Trace, val value: TreeValue<*>)
}

fun MapLikeValue.single(key: String): MapLikeValue.Property? = value.singleOrNull { it.key == key }

/** The properties of this value and of the values below it. */
fun TreeValue<*>.allProperties(): Sequence<MapLikeValue.Property> = when (this) {
    is MapLikeValue -> value.asSequence().flatMap { sequenceOf(it) + it.value.allProperties() }
    is ListValue -> value.asSequence().flatMap { it.allProperties() }
    is ScalarValue -> emptySequence()
}

/** The value of the property written at [element] (the property element), if it is a [T]. */
inline fun <reified T : TreeValue<*>> lookupValueBy(root: TreeValue<*>, element: PsiElement): T? =
    root.allProperties().firstOrNull { it.kTrace.extractPsiElementOrNull() == element }?.value as? T
