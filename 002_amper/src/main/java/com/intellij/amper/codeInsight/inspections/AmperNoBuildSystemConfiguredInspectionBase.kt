/*
 * Warns on a module's property when no build backend can be found. It looks for a Gradle settings
 * file or an amper script in the project directory (the one holding the project file, else the
 * module directory) and then in its ancestors. checkForStructure, which is protected for
 * subclasses, stays silent when it finds a Gradle settings file, or a script that sits beside a
 * project file or in the module directory. Otherwise it offers quick fixes that configure
 * standalone or Gradle-based Amper in candidate directories.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.findFileOrNull
import com.intellij.amper.findProjectFile
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

open class AmperNoBuildSystemConfiguredInspectionBase : LocalInspectionTool() {
    companion object {
        /**
         * Order matters: findBuildFile returns the first name found in a directory, so Gradle
         * settings files win over amper scripts in the same directory.
         */
        val buildSystemFiles by lazy {
            listOf(
                "settings.gradle.kts",
                "settings.gradle.dcl",
                "settings.gradle",
                "amper",
                "amper.bat",
            )
        }
    }

    protected fun checkForStructure(property: PropertyWrapper, containingFile: PsiFile?, holder: ProblemsHolder) {
        val moduleDir = containingFile?.parent ?: return
        val projectFileDir = moduleDir.findProjectFile()?.parent
        val projectDirectory = projectFileDir ?: moduleDir
        val virtualFile = projectDirectory.virtualFile
        val buildFile = findBuildFile(virtualFile)
        if (buildFile != null) {
            // Any settings.gradle* file found in the project directory or one of its ancestors
            // counts as a configured backend, and no warning is shown.
            if (buildFile.name.startsWith("settings.gradle")) return
            if (containsAmperProjectFile(buildFile.parent!!)) return
            if (buildFile.parent == moduleDir.virtualFile) return
        }
        // True only when there is no project file and some directory under the module directory's
        // parent holds module.yaml or module.amper.
        val isCombinedGradleAndAmperProject = projectFileDir == null &&
                (moduleDir.parent?.virtualFile?.children ?: emptyArray()).any {
                    it.isDirectory && (it.findFileOrNull("module.yaml") != null || it.findFileOrNull("module.amper") != null)
                }
        holder.registerProblem(
            property.nameElement!!,
            AmperBundle.message("inspections.no.build.backend.configured"),
            ProblemHighlightType.WARNING,
            *listOfNotNull<LocalQuickFix>(
                buildFile?.parent?.let { ConfigureStandaloneAmperFix(it, true, true) },
                ConfigureStandaloneAmperFix(virtualFile, if (isCombinedGradleAndAmperProject) false else null),
                ConfigureGradleBasedAmperFix(virtualFile)
                    .takeIf { buildFile == null && !containsAmperProjectFile(virtualFile) },
                ConfigureStandaloneAmperFix(virtualFile.parent!!, true)
                    .takeIf { isCombinedGradleAndAmperProject && buildFile == null },
                ConfigureGradleBasedAmperFix(virtualFile.parent!!).takeIf {
                    // The parent-directory fixes apply only in the combined case with no build
                    // file; the Gradle one also needs that directory to lack a project file.
                    isCombinedGradleAndAmperProject && buildFile == null && !containsAmperProjectFile(virtualFile.parent!!)
                },
            ).toTypedArray()
        )
    }

    private fun containsAmperProjectFile(dir: VirtualFile): Boolean =
        dir.findChild("project.yaml") != null || dir.findChild("project.amper") != null

    /**
     * Finds the build system file for this module, searching the given directory and then its ancestors.
     */
    private fun findBuildFile(dir: VirtualFile?): VirtualFile? {
        if (dir == null) return null
        for (fileName in buildSystemFiles) {
            val file = dir.findFileOrNull(fileName)
            if (file != null) return file
        }
        // The recursion ends when the root's null parent reaches the null check above.
        return findBuildFile(dir.parent)
    }
}
