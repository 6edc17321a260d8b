package com.intellij.amper.execution

import com.intellij.execution.Location
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiMethodUtil
import com.intellij.psi.util.PsiTreeUtil

/**
 * Runs the `main` method of a Java class: the class around the element, or the first class of a file
 * that has one.
 */
class AmperJavaMainConfigurationProducer : BaseAmperJvmMainConfigurationProducer() {
    override fun findExecutableMainClassName(element: PsiElement): String? = findMainClass(element)?.qualifiedName

    override fun findPresentableMainName(element: PsiElement): String? = findMainClass(element)?.name

    private fun findMainClass(element: PsiElement): PsiClass? =
        (PsiTreeUtil.getParentOfType(element, PsiClass::class.java, false)?.let(::listOf) ?: (element as? PsiJavaFile)?.classes?.toList())
            ?.firstOrNull { PsiMethodUtil.findMainMethod(it) != null }
}

/**
 * Runs JUnit 4 and 5 tests of Java sources: methods annotated `@Test` and the classes that have them.
 */
class AmperJavaTestConfigurationProducer : BaseAmperJvmTestConfigurationProducer() {
    override fun findTestClass(psiElement: PsiElement): PsiClass? =
        PsiTreeUtil.getParentOfType(psiElement, PsiClass::class.java, false)?.takeIf(::isTestClass)

    override fun findTestMethod(location: Location<*>): PsiMethod? =
        PsiTreeUtil.getParentOfType(location.psiElement, PsiMethod::class.java, false)?.takeIf(::isTestMethod)

    override fun findTestClassesInFile(psiFile: PsiFile): List<PsiClass> = (psiFile as? PsiJavaFile)?.classes?.filter(::isTestClass).orEmpty()

    private fun isTestClass(psiClass: PsiClass) = psiClass.methods.any(::isTestMethod)

    private fun isTestMethod(method: PsiMethod) = TEST_ANNOTATIONS.any(method::hasAnnotation)

    private companion object {
        val TEST_ANNOTATIONS = listOf("org.junit.Test", "org.junit.jupiter.api.Test")
    }
}
