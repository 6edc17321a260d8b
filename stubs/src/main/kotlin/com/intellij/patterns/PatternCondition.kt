// Stand-in for the IDE host's pattern conditions: a named predicate over a value.
package com.intellij.patterns

import com.intellij.util.ProcessingContext

abstract class PatternCondition<T>(val debugMethodName: String?) {
    abstract fun accepts(t: T & Any, context: ProcessingContext?): Boolean
    override fun toString() = debugMethodName ?: super.toString()
}
