/*
 * Sync summary of module, template and Gradle file counts and products; a project is Amper when it
 * has any module or template file.
 */
package com.intellij.amper

import com.intellij.amper.codeInsight.AmperProduct

internal data class AmperFilesData(
    val moduleFiles: Int,
    val templateFiles: Int,
    val gradleFiles: Int,
    val gradleInterop: Boolean,
    val products: List<AmperProduct>,
) {
    val isAmperProject: Boolean = (moduleFiles > 0 || templateFiles > 0)
}
