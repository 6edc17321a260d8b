// Stand-in for the IDE host's cache of library and SDK search scopes. No JDK is configured here, so
// an SDK's scope holds no files.
package com.intellij.openapi.roots.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.JdkOrderEntry
import com.intellij.psi.search.GlobalSearchScope

class LibraryScopeCache(@Suppress("unused") private val project: Project) {
    fun getScopeForSdk(jdkOrderEntry: JdkOrderEntry): GlobalSearchScope = GlobalSearchScope.filesScope(emptyList())

    companion object {
        @JvmStatic fun getInstance(project: Project): LibraryScopeCache = project.service()
    }
}
