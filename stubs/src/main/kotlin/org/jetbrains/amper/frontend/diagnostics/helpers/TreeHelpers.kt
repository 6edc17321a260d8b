// Stand-in for the build tool's frontend library: walks over a value tree.
package org.jetbrains.amper.frontend.diagnostics.helpers

import org.jetbrains.amper.frontend.tree.ListValue
import org.jetbrains.amper.frontend.tree.MapLikeValue
import org.jetbrains.amper.frontend.tree.ScalarValue
import org.jetbrains.amper.frontend.tree.TreeValue

/** Each property with a scalar value, with the object holding it. */
fun TreeValue<*>.collectScalarPropertiesWithOwners(): List<Pair<MapLikeValue, MapLikeValue.Property>> = when (this) {
    is MapLikeValue -> value.flatMap { p -> if (p.value is ScalarValue) listOf(this to p) else p.value.collectScalarPropertiesWithOwners() }
    is ListValue -> value.flatMap { it.collectScalarPropertiesWithOwners() }
    is ScalarValue -> emptyList()
}
