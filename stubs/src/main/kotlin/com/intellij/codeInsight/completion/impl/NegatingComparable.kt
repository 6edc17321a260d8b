// Stand-in for the IDE host's reversed weight: sorts what [comparable] orders from the greatest.
package com.intellij.codeInsight.completion.impl

class NegatingComparable<T : NegatingComparable<T>>(private val comparable: Comparable<*>?) : Comparable<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compareTo(other: T): Int = -compareValues(comparable as Comparable<Any>?, (other as NegatingComparable<*>).comparable)
}
