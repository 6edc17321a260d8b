/*
 * Reports a dependency written as a plain string when AmperCatalogResolver.findAlreadyDeclared
 * returns a catalog entry for it, and offers quick fixes that switch it to that catalog entry.
 * Subclasses call processDependency for each dependency element. It skips catalog and local
 * references and, in module files, skips modules that the catalog owner's project file does not
 * list. It then compares the written version with the catalog version to choose the message and
 * the fixes. One fix rewrites the element to "$" plus the catalog alias. The other builds a new
 * catalog name and passes it to addDependencyToCatalog.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.arrayElements
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.getUsedCatalogForFile
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.amper.codeInsight.stringValue
import com.intellij.amper.codeInsight.catalog.AmperCatalogEntry
import com.intellij.amper.codeInsight.catalog.AmperCatalogResolver
import com.intellij.amper.isAmperModuleFile
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import kotlin.io.path.relativeTo
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.project.Glob

open class AmperCanConvertToCatalogVersionInspectionBase : LocalInspectionTool() {

    protected fun processDependency(element: PsiElement, holder: ProblemsHolder) {
        val dependencyNotation = element.getDependencyText() ?: return

        // skip catalog references and local module dependencies
        if (dependencyNotation.startsWith("$") || dependencyNotation.startsWith(".")) return

        val dependencyNode = element.dependencyHighlightElement ?: return

        val catalogEntry = AmperCatalogResolver.findAlreadyDeclared(element)
            ?: return

        val containingFile = element.containingFile!!
        // skip module files that are not listed in the modules of the project owning the catalog
        if (containingFile.isAmperModuleFile()) {
            // The project file is looked for two directories above the file that holds the catalog
            // entry's trace, and project.yaml wins over project.amper. If the trace is not a
            // PsiTrace or neither file exists, this is null and the module check below is skipped.
            val topLevelProject =
                (catalogEntry.trace as? PsiTrace)
                    ?.psiElement?.containingFile
                    ?.let {
                        it.parent?.parent?.findFile("project.yaml")
                            ?: it.parent?.parent?.findFile("project.amper")
                    }

            val modulesList = (topLevelProject?.findTopLevelProperty("modules")
                ?.valueElement
                ?.arrayElements ?: emptyList())
                .mapNotNull { it.stringValue }

            if (topLevelProject != null) {
                // Each string in "modules" is used as a glob against the module's directory, taken
                // relative to the project directory. If no glob matches, the dependency is not
                // reported.
                if (modulesList.none {
                        Glob(it).matches(
                            containingFile.virtualFile.parent!!.toNioPath()
                                .relativeTo(topLevelProject.virtualFile.parent!!.toNioPath())
                        )
                    }
                ) {
                    return
                }
            }
        }

        val dependencyVersion = with(AmperCatalogResolver) { dependencyNotation.dependencyVersionFromCoordinates }
        // This is true whenever the two versions differ, including when only one of them is null.
        val hasConflict = dependencyVersion != catalogEntry.version
        // The branch order matters: the both-null case comes first, so the final else is reached
        // only when the catalog has a version and the dependency has none, which is why the
        // non-null assertion there holds.
        val description = when {
            dependencyVersion == null && catalogEntry.version == null -> {
                AmperBundle.message("inspections.can.convert.to.catalog.version.no.conflict")
            }

            dependencyVersion != null && catalogEntry.version != null -> if (hasConflict) {
                AmperBundle.message("inspections.can.convert.to.catalog.version.conflict", catalogEntry.version)
            } else {
                AmperBundle.message("inspections.can.convert.to.catalog.version.no.conflict")
            }

            dependencyVersion != null -> {
                AmperBundle.message("inspections.can.convert.to.catalog.version.no.catalog.version")
            }

            else -> {
                AmperBundle.message("inspections.can.convert.to.catalog.version.no.dependency.version", catalogEntry.version!!)
            }
        }
        // The extract fix is offered only when the versions conflict and the catalog used by this
        // file is physical. The convert fix is always added.
        val fixes = buildList {
            if (hasConflict) {
                val usedCatalog = getUsedCatalogForFile(containingFile)
                if (usedCatalog?.isPhysical == true) {
                    add(LocalQuickFix.from(ExtractToOtherVersionDependencyQuickFix(element))!!)
                }
            }
            add(LocalQuickFix.from(ConvertToExistingDependencyQuickFix(element, catalogEntry, hasConflict))!!)
        }
        holder.registerProblem(
            dependencyNode,
            description,
            *fixes.toTypedArray(),
        )
    }

    private class ConvertToExistingDependencyQuickFix(
        e: PsiElement,
        private val entry: AmperCatalogEntry,
        private val hasConflict: Boolean
    ) :
        PsiUpdateModCommandAction<PsiElement>(e) {
        override fun getFamilyName(): @IntentionFamilyName String {
            // The catalog version appears in the fix name only when there is a conflict and a
            // catalog version exists. Otherwise the generic name is used.
            return if (hasConflict && entry.version != null) {
                AmperBundle.message("inspections.can.convert.to.catalog.version.quickfix.conflict.change", entry.version)
            } else {
                AmperBundle.message("inspections.can.convert.to.catalog.version.quickfix.no.conflict")
            }
        }

        override fun invoke(
            context: ActionContext,
            element: PsiElement,
            updater: ModPsiUpdater
        ) {
            // The new text starts with "$", the same prefix processDependency skips, so the
            // converted dependency is not reported again.
            element.replaceWithDependency("$${entry.catalogAlias}")
        }
    }

    private class ExtractToOtherVersionDependencyQuickFix(e: PsiElement) :
        PsiUpdateModCommandAction<PsiElement>(e) {
        override fun getFamilyName(): @IntentionFamilyName String {
            return AmperBundle.message("inspections.can.convert.to.catalog.version.quickfix.conflict.create")
        }

        override fun invoke(
            context: ActionContext,
            element: PsiElement,
            updater: ModPsiUpdater
        ) {
            val dependencyText = element.getDependencyText() ?: return
            // Example: "com.example:lib-core:1.2-beta" becomes "lib-core:1.2-beta", which splits
            // into two parts and yields "lib.core.v12beta". With no second colon, the single part
            // is used as it is. With more than two parts, only the first two are used.
            val suggestedName = dependencyText
                .substringAfter(":")
                .split(":")
                .let {
                    if (it.size == 1) {
                        it.single()
                    } else {
                        val (module, version) = it
                        module.replace("-", ".") + ".v" + version.replace(".", "").replace("-", "")
                    }
                }
            addDependencyToCatalog(element, updater, suggestedName)
        }
    }
}
