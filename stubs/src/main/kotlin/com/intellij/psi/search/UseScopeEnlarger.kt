// Stand-in for the IDE host's use scopes: where usages of an element are searched, widened by the
// `useScopeEnlarger` extensions registered in plugin.xml.
package com.intellij.psi.search

import com.intellij.psi.PsiElement

abstract class UseScopeEnlarger {
    abstract fun getAdditionalUseScope(element: PsiElement): SearchScope?
}
