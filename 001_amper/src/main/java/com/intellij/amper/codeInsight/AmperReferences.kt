/*
 * Supplies PSI references and completion variants for values in Amper module files. references
 * picks a reference kind from the name of the property holding the value. Dependency lists go
 * through dependencyRefs, which chooses by the value's first character, while paths go through
 * file reference sets whose references getPsiReferences flattens into an array.
 * getInternalDependencyVariants walks the project's module files through
 * AmperModuleReferenceManager and builds lookup items whose text is the path from the edited
 * file's directory to each other module.
 */
package com.intellij.amper.codeInsight

import com.intellij.amper.codeInsight.reference.AmperAnyDependencyReference
import com.intellij.amper.codeInsight.reference.AmperFilePropertyReference
import com.intellij.amper.codeInsight.reference.AmperGradleCatalogReference
import com.intellij.amper.codeInsight.reference.AmperInternalDependencyReferenceSet
import com.intellij.amper.codeInsight.reference.AmperModuleDirReferenceSet
import com.intellij.amper.codeInsight.reference.AmperTemplateFileReferenceSet
import com.intellij.amper.findModuleRelativePath
import com.intellij.amper.icons.AmperIcons
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.lang.AmperInvocationExpression
import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.lang.AmperStringLiteral
import com.intellij.amper.stripTemplateSuffix
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet
import com.intellij.psi.search.GlobalSearchScope

/**
 * Unlisted names, including null, give an empty array; "processors" is handled as a main, non-test
 * dependency list.
 */
fun references(propertyName: String?, referenceElement: PsiElement): Array<PsiReference> = when (propertyName) {
    "processors" -> dependencyRefs(referenceElement, test = false)
    "dependencies" -> dependencyRefs(referenceElement, test = false)
    "test-dependencies" -> dependencyRefs(referenceElement, test = true)
    "modules" -> getPsiReferences(AmperModuleDirReferenceSet(referenceElement))
    "propertiesFile" -> getPsiReferences(FileReferenceSet(referenceElement))
    "file" -> getPsiReferences(FileReferenceSet(referenceElement))
    "apply" -> getPsiReferences(AmperTemplateFileReferenceSet(referenceElement))
    "usernameKey", "passwordKey" -> arrayOf(AmperFilePropertyReference(referenceElement) { element ->
        // resolves through the last reference of the sibling "file" property
        element.parent?.parent?.objectProperties?.firstOrNull { it.name == "file" }?.valueElement?.references?.lastOrNull()
    })
    else -> when {
        // A qualified key such as "dependencies@jvm" gets test = false, since it cannot also start
        // with "test-dependencies@"; the next branch gives test = true for keys like
        // "test-dependencies@jvm".
        propertyName != null && propertyName.startsWith("dependencies@") ->
            dependencyRefs(referenceElement, propertyName.startsWith("test-dependencies@"))
        propertyName != null && propertyName.startsWith("test-dependencies@") ->
            dependencyRefs(referenceElement, propertyName.startsWith("test-dependencies@"))
        else -> PsiReference.EMPTY_ARRAY
    }
}

private fun getPsiReferences(fileReferenceSet: FileReferenceSet): Array<PsiReference> =
    fileReferenceSet.allReferences.filterIsInstance<PsiReference>().toTypedArray()

private fun dependencyRefs(referenceElement: PsiElement, test: Boolean): Array<PsiReference> {
    // Unquoting first means a quoted value is tested by its first real character.
    val unquoted = StringUtil.unquoteString(referenceElement.text)
    val result = when {
        unquoted.startsWith('.') -> AmperInternalDependencyReferenceSet(referenceElement).allReferences
        // A bare "$" falls through to the generic dependency reference, while a value like
        // "$libs.foo" becomes a catalog reference.
        unquoted.startsWith("$") && unquoted != "$" -> arrayOf(AmperGradleCatalogReference(referenceElement))
        else -> arrayOf(AmperAnyDependencyReference(referenceElement, test))
    }
    return result.filterIsInstance<PsiReference>().toTypedArray()
}

fun getInternalDependencyVariants(element: PsiElement, template: Boolean): List<LookupElementBuilder> {
    val project = element.project
    // This holds the directory of the edited file, taken from the original file; without a backing
    // virtual file there are no variants.
    val originalFile = element.containingFile.originalFile.virtualFile?.parent ?: return emptyList()
    val projectDir = project.guessProjectDir() ?: return emptyList()
    val service = AmperModuleReferenceManager.getInstance(project)
    val result = mutableListOf<LookupElementBuilder>()
    service.processModuleFiles(
        GlobalSearchScope.projectScope(project),
        if (template) AmperModuleReferenceManager.ModuleFilter.TEMPLATE else AmperModuleReferenceManager.ModuleFilter.NON_TEMPLATE
    ) { module ->
        val targetDirectory = (if (module.isAmperTemplateFile()) module.virtualFile else module.parent?.virtualFile)
        // Returning true keeps processModuleFiles going, so skipped modules do not end the walk.
        if (targetDirectory == null || originalFile == targetDirectory) {
            true
        } else {
            // The display name is the path below the project dir, e.g. "libs/core"; a module at
            // the project dir itself yields an empty path and shows "<root module>".
            val moduleName = (VfsUtilCore.getRelativeLocation(targetDirectory, projectDir)
                ?: targetDirectory.presentableUrl).ifBlank { "<root module>" }.stripTemplateSuffix()
            val moduleRelativePath = findModuleRelativePath(originalFile, targetDirectory)
            if (moduleRelativePath != null) {
                result.add(LookupElementBuilder.create(module, moduleRelativePath)
                    .withLookupString(moduleName)
                    .withPresentableText(moduleName)
                    .withIcon(AmperIcons.FileType)
                    .withAmperQuotesHandler(element, moduleRelativePath) { ic, _ ->
                        if (element.language is AmperLanguage && element.parent !is AmperInvocationExpression) {
                            ic.document.insertString(ic.startOffset, "module(")
                            ic.document.insertString(ic.tailOffset, ")")
                        }
                    }
                )
            }
            true
        }
    }
    return result
}
