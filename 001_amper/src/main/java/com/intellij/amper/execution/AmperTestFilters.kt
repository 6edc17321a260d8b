package com.intellij.amper.execution

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiPackage

/**
 * The `amper test` argument that runs the tests of one class, e.g. `--include-classes=com.example.MainTest`.
 */
fun PsiClass.createClassFilter(): String = "--include-classes=$qualifiedName"

/**
 * The `amper test` argument that runs the tests of every class in the package and its subpackages.
 */
fun PsiPackage.createPackageFilter(): String = "--include-classes=$qualifiedName.*"

/**
 * The `amper test` argument that runs one test method, e.g. `--include-test=com.example.MainTest.works`.
 */
fun createTestFilterFrom(psiClass: PsiClass, method: PsiMethod): String = "--include-test=${psiClass.qualifiedName}.${method.name}"
