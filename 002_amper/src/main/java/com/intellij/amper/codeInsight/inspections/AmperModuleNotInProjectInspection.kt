package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.createProperty
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.psiWalker
import com.intellij.amper.findModuleRelativePath
import com.intellij.amper.findProjectFile
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isModuleIncludedInProject
import com.intellij.amper.lang.AmperLanguage
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.PsiUpdateModCommandQuickFix
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

/**
 * Reports a module file whose directory the project file's `modules` does not list (by path or glob);
 * the fix adds it there.
 */
class AmperModuleNotInProjectInspection : LocalInspectionTool() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
        override fun visitFile(file: PsiFile) {
            if (!file.isAmperModuleFile()) return
            val moduleDir = file.parent ?: return
            val projectFile = moduleDir.findProjectFile() ?: return
            if (projectFile.isModuleIncludedInProject(moduleDir)) return
            val product = file.findTopLevelProperty("product") ?: return
            holder.registerProblem(product.nameElement ?: product.ownElement, AmperBundle.message("inspections.module.not.in.project"),
                ProblemHighlightType.WARNING, RegisterModuleFix())
        }
    }

    private class RegisterModuleFix : PsiUpdateModCommandQuickFix() {
        override fun getFamilyName(): String = AmperBundle.message("inspections.module.not.in.project.quickfix")

        override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
            val moduleDir = element.containingFile.originalFile.parent ?: return
            val projectFile = moduleDir.findProjectFile() ?: return
            val moduleRef = findModuleRelativePath(projectFile.virtualFile, moduleDir.virtualFile) ?: return
            doRegisterAmperModule(updater.getWritable(projectFile), moduleRef)
        }
    }
}

/**
 * Registers the given [moduleRef] in the file [projectFile] in its `modules` property.
 *
 * If the property is absent in the project file, it is created.
 *
 * If the module was already there or if registration was successful, the method returns normally.
 * If registration was impossible (for example, couldn't create the `modules` property
 * in `project.amper`), an exception is _thrown_.
 */
fun doRegisterAmperModule(projectFile: PsiFile, moduleRef: String) {
    val modulesProperty = projectFile.findTopLevelProperty("modules")
    val syntaxAdapter = projectFile.psiWalker?.getSyntaxAdapter(projectFile.project)
    // The Amper language writes paths as string literals.
    val item = if (projectFile.language is AmperLanguage) StringUtil.wrapWithDoubleQuote(moduleRef) else moduleRef
    if (modulesProperty == null) {
        // The property is created with a placeholder value "a" so that it has a value element,
        // which is replaced by the array below.
        val property = createProperty(projectFile, "modules", "a")!!
        // Only a wrapper whose own element is the created property is accepted; otherwise the !!
        // throws, as the contract above requires.
        val propertyWrapper = property.psiWalker?.getParentPropertyAdapter(property)?.let { PropertyWrapper(it) }
            ?.takeIf { it.ownElement == property }!!
        val valueElement = propertyWrapper.valueElement!!

        val array = syntaxAdapter?.createEmptyArray(projectFile.project)
        array?.let { syntaxAdapter.addArrayItem(it, item) }
        valueElement.replace(array!!)

        // single() throws unless the file has exactly one root.
        syntaxAdapter.addProperty((projectFile.psiWalker?.getRoots(projectFile) ?: emptyList()).single(), property)
    } else {
        val asArray = modulesProperty.valueElement?.let { it.psiWalker?.createValueAdapter(it) }?.asArray
        val isAdded = asArray?.elements
            ?.map { it.delegate }
            ?.any {
                // Only string literals count, compared after unquoting, so a quoted entry matches
                // the bare moduleRef.
                it.psiWalker?.createValueAdapter(it)?.takeIf { it.isStringLiteral }
                    ?.let { StringUtil.unquoteString(it.delegate.text) } == moduleRef
            } ?: false
        if (!isAdded) {
            syntaxAdapter?.addArrayItem(modulesProperty.valueElement!!, item)
        }
    }
}
