// Stand-in for the IDE host's pointer to a model object that outlives changes of the PSI.
package com.intellij.model

fun interface Pointer<T> {
    fun dereference(): T?

    companion object {
        /** A pointer that keeps [value] itself. */
        @JvmStatic fun <T> hardPointer(value: T): Pointer<T> = Pointer { value }
    }
}
