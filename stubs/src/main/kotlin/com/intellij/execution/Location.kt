// Stand-in for the IDE host's locations of run contexts, and the extension manager of Java run
// configurations.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

abstract class Location<E : PsiElement> {
    abstract val psiElement: E
    val project: Project get() = psiElement.project
    val virtualFile: VirtualFile? get() = (psiElement as? PsiDirectory)?.virtualFile ?: psiElement.containingFile?.virtualFile
}

class PsiLocation<E : PsiElement>(override val psiElement: E) : Location<E>()

class JavaRunConfigurationExtensionManager private constructor() {
    /** No Java run-configuration extensions (coverage, profilers, ...) are installed here: nothing to add. */
    fun extendCreatedConfiguration(configuration: RunConfigurationBase<*>, location: Location<*>) {}

    companion object {
        private val instance = JavaRunConfigurationExtensionManager()

        @JvmStatic fun getInstance() = instance
    }
}

object ExecutionBundle : com.intellij.DynamicBundle("messages.ExecutionBundle") {
    @JvmStatic fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
