package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.codeInsight.dependencyEntries
import com.intellij.amper.isAmperModuleLikeFile
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

/** Visits the dependency entries of module and template files. */
private fun dependencyVisitor(process: (PsiElement) -> Unit) = object : PsiElementVisitor() {
    override fun visitFile(file: PsiFile) {
        if (file.isAmperModuleLikeFile()) file.dependencyEntries().forEach(process)
    }
}

/** Reports dependencies that could be new catalog entries, in YAML files (and, [AmperCanExtractToCatalogVersionInspectionForAmper], `.amper` files). */
open class AmperCanExtractToCatalogVersionInspection : AmperCanExtractToCatalogVersionInspectionBase() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = dependencyVisitor { processDependency(it, holder) }
}

class AmperCanExtractToCatalogVersionInspectionForAmper : AmperCanExtractToCatalogVersionInspection()

/** Reports dependencies that are already in the catalog, in YAML files (and, [AmperCanConvertToCatalogVersionInspectionForAmper], `.amper` files). */
open class AmperCanConvertToCatalogVersionInspection : AmperCanConvertToCatalogVersionInspectionBase() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = dependencyVisitor { processDependency(it, holder) }
}

class AmperCanConvertToCatalogVersionInspectionForAmper : AmperCanConvertToCatalogVersionInspection()
