// Stand-in for the IDE host's cached values: a value computed once per element and provider, and again
// when a PSI element it depends on (its file) has changed.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.util.WeakHashMap

fun interface CachedValueProvider<T> {
    fun compute(): Result<T>?

    class Result<T>(val value: T?, vararg val dependencies: Any)
}

class CachedValuesManager private constructor() {
    private class Entry(val result: CachedValueProvider.Result<*>?, val stamps: List<Long>)

    private val values = WeakHashMap<PsiElement, MutableMap<Class<*>, Entry>>()

    private fun stamps(result: CachedValueProvider.Result<*>?) =
        result?.dependencies.orEmpty().map { (it as? PsiElement)?.containingFile?.modificationStamp ?: 0 }

    @Suppress("UNCHECKED_CAST")
    fun <T> getCachedValue(element: PsiElement, provider: CachedValueProvider<T>): T? = synchronized(values) {
        val cached = values.getOrPut(element) { HashMap() }
        val entry = cached[provider.javaClass]?.takeIf { stamps(it.result) == it.stamps }
            ?: provider.compute().let { Entry(it, stamps(it)) }.also { cached[provider.javaClass] = it }
        entry.result?.value as T?
    }

    companion object {
        private val instance = CachedValuesManager()

        @JvmStatic fun getManager(project: Project): CachedValuesManager = instance
    }
}
