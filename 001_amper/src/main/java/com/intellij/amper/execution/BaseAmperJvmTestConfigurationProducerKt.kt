@file:JvmName("BaseAmperJvmTestConfigurationProducerKt")

package com.intellij.amper.execution

import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiPackage

/**
 * The default package has an empty qualified name and yields null, so it never becomes an empty
 * package filter.
 */
internal fun PsiDirectory.findPackage(): PsiPackage? =
    JavaDirectoryService.getInstance().getPackage(this)?.takeIf { it.qualifiedName.isNotEmpty() }

/**
 * For example, `("app", ["F"])` gives `["test", "--format=teamcity", "-m", "app", "F"]`. With no
 * filters, all tests of the module run.
 */
fun buildCommandLine(amperModuleName: String, testFilters: List<String>): List<String> {
    return listOf("test", "--format=teamcity", "-m", amperModuleName) + testFilters
}
