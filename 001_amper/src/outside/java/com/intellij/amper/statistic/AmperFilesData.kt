/*
 * Holds Amper and Gradle file counts and products; any module or template file marks an Amper
 * project.
 */
package com.intellij.amper.statistic

import com.intellij.amper.codeInsight.AmperProduct

private data class AmperFilesData(
  val moduleFiles: Int,
  val templateFiles: Int,
  val gradleFiles: Int,
  val gradleInterop: Boolean,
  val products: List<AmperProduct>,
) {
  val isAmperProject: Boolean = moduleFiles > 0 || templateFiles > 0
}
