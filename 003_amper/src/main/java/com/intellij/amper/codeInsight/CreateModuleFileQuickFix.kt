package com.intellij.amper.codeInsight

import com.intellij.amper.AmperBundle
import com.intellij.amper.MODULE_AMPER_FILE_NAME
import com.intellij.amper.MODULE_YAML_FILE_NAME
import com.intellij.codeInsight.daemon.quickFix.NewFileLocation
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** The names a module file has in a module directory. */
val POSSIBLE_MODULE_FILE_NAMES: List<String> = listOf(MODULE_YAML_FILE_NAME, MODULE_AMPER_FILE_NAME)

/** Creates the module file [location] names, with the directories on its way, for the module path [element]. */
class CreateModuleFileQuickFix(private val location: NewFileLocation, element: PsiElement) : LocalQuickFix {
    override fun getFamilyName(): String = AmperBundle.message("quickfix.create.module.file", location.newFileName)

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val dir = location.subPath.fold(location.directories.first()) { dir, name -> dir.findSubdirectory(name) ?: dir.createSubdirectory(name) }
        dir.findFile(location.newFileName) ?: dir.createFile(location.newFileName)
    }
}
