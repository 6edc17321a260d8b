// Stand-in for the IDE host's Disposable and Disposer: a parent-child tree of things to release.
package com.intellij.openapi

import java.util.Collections
import java.util.IdentityHashMap

fun interface Disposable {
    fun dispose()

    /** Disposable with nothing of its own to release. */
    interface Default : Disposable {
        override fun dispose() {}
    }
}

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

    @JvmStatic
    fun newDisposable(debugName: String = "newDisposable"): Disposable = object : Disposable {
        override fun dispose() {}
        override fun toString() = debugName
    }

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) = synchronized(this) {
        // A child registered under a parent that is already disposed is disposed at once here,
        // where the host throws instead.
        if (parent in disposed) dispose(child) else children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    @JvmStatic
    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}
