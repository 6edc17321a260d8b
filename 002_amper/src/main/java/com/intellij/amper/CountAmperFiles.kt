package com.intellij.amper

import com.intellij.amper.codeInsight.getProduct
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.PsiManager

private val GRADLE_FILE_NAMES = setOf("build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts")

/**
 * Counts the module, template and Gradle files under the project directory (hidden and build directories
 * skipped) and reads the product of each module. Gradle interop: a Gradle build file beside a module file.
 */
internal fun Project.countAmperFiles(): AmperFilesData {
    val files = mutableListOf<VirtualFile>()
    baseDir?.let { root ->
        VfsUtilCore.visitChildrenRecursively(root, object : VirtualFileVisitor<Any>() {
            override fun visitFile(file: VirtualFile): Boolean {
                if (!file.isDirectory) files += file
                return file == root || !file.name.startsWith(".") && file.name != AMPER_BUILD_FOLDER
            }
        })
    }
    val modules = files.filter { it.isAmperModuleFile() }
    val gradle = files.filter { it.name in GRADLE_FILE_NAMES }
    return AmperFilesData(
        moduleFiles = modules.size,
        templateFiles = files.count { it.isAmperTemplateFile() },
        gradleFiles = gradle.size,
        gradleInterop = modules.any { module -> gradle.any { it.parent == module.parent && it.name.startsWith("build.") } },
        products = modules.mapNotNull { PsiManager.getInstance(this).findFile(it)?.let(::getProduct) },
    )
}
