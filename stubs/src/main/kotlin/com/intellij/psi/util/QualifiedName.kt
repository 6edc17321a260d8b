// Stand-in for the IDE host's dotted name (`a.b.C`) helper.
package com.intellij.psi.util

/**
 * Equality here is identity, unlike the platform's component-wise equals.
 */
class QualifiedName private constructor(val components: List<String>) {
    val lastComponent: String? get() = components.lastOrNull()
    fun removeLastComponent() = QualifiedName(components.dropLast(1))
    override fun toString() = components.joinToString(".")

    companion object {
        @JvmStatic fun fromDottedString(name: String) = QualifiedName(name.split('.').filter { it.isNotEmpty() })
    }
}
