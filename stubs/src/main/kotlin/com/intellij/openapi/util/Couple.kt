// Stand-in for the IDE host's pair of two values of one type.
package com.intellij.openapi.util

class Couple<T>(@JvmField val first: T, @JvmField val second: T) {
    companion object {
        @JvmStatic fun <T> of(first: T, second: T) = Couple(first, second)
    }
}
