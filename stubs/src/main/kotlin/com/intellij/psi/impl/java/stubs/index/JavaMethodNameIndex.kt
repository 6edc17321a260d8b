// Stand-in for the IDE host's index of Java methods by name: the `.java` files of the project in the scope, parsed now.
package com.intellij.psi.impl.java.stubs.index

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension

class JavaMethodNameIndex private constructor() {
    fun getMethods(name: String, project: Project, scope: GlobalSearchScope): Collection<PsiMethod> {
        // Reads only .java files under the project's base path; IntelliJ's index also covers other
        // roots in the scope, such as libraries.
        val root = Path.of(project.basePath ?: return emptyList())
        val files = Files.walk(root).use { paths -> paths.filter { it.extension == "java" }.sorted().toList() }
        fun classes(c: PsiClass): List<PsiClass> = listOf(c) + c.children.filterIsInstance<PsiClass>().flatMap(::classes)
        return files.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it)?.takeIf(scope::contains) }
            .mapNotNull { PsiManager.getInstance(project).findFile(it) as? PsiJavaFile }
            .flatMap { file -> file.classes.flatMap(::classes).flatMap { it.methods.filter { m -> m.name == name } } }
    }

    companion object {
        private val INSTANCE = JavaMethodNameIndex()
        @JvmStatic fun getInstance() = INSTANCE
    }
}
