// Stand-in for the IDE host's function interface.
package com.intellij.util

fun interface Function<P, R> {
    fun `fun`(param: P): R
}
