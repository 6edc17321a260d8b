// Stand-in for the IDE host's smart pointers: an element found again (same class, same start) after its file is re-parsed.
package com.intellij.psi

import com.intellij.psi.util.parents

class SmartPsiElementPointer<E : PsiElement> internal constructor(private val original: E) {
    private val file = original.containingFile
    private val start = original.textRange.startOffset

    @Suppress("UNCHECKED_CAST")
    val element: E?
        get() = original.takeIf { it.containingFile === file } ?: file.findElementAt(start)?.parents(true)
            ?.firstOrNull { original.javaClass.isInstance(it) && it.textRange.startOffset == start } as E?
}

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> = SmartPsiElementPointer(this)
