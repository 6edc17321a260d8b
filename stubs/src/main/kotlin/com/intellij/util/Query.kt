// Stand-in for the IDE host's search query: the results of a search, found when asked for.
package com.intellij.util

class Query<T>(private val search: (Processor<in T>) -> Unit) {
    fun findAll(): List<T> = mutableListOf<T>().also { results -> search(Processor { results.add(it) }) }
}
