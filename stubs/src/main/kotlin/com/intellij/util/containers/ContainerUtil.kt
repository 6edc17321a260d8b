// Stand-in for the IDE host's collection helpers.
package com.intellij.util.containers

fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
    if (element != null) add(element)
}
