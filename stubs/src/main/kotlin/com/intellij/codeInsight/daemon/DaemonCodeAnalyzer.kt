// Stand-in for the IDE host's background highlighting; the example highlights files on request,
// so a restart only has to be accepted.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class DaemonCodeAnalyzer private constructor() {
    fun restart(file: PsiFile) {}

    companion object {
        private val instance = DaemonCodeAnalyzer()

        @JvmStatic fun getInstance(project: Project) = instance
    }
}
