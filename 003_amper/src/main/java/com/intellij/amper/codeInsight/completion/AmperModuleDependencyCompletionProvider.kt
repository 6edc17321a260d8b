/*
 * Suggests the project's other Amper modules as values for module-dependency entries. Each module
 * file except the one being edited is shown by its folder path relative to the project root, and
 * that display name is also matchable. The inserted text is the path from the current module to
 * that folder, as computed by findModuleRelativePath. Paths already listed in the enclosing YAML
 * sequence are skipped, using the same collection logic as the catalog provider.
 */
package com.intellij.amper.codeInsight.completion

import com.intellij.amper.AmperBundle
import com.intellij.amper.findModuleRelativePath
import com.intellij.amper.getAmperProjectContext
import com.intellij.amper.codeInsight.schema.AmperElementPathStep
import com.intellij.amper.codeInsight.schema.ResolvedType
import com.intellij.amper.codeInsight.schema.isModuleDependency
import com.intellij.amper.icons.AmperIcons
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionUtil
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence

internal class AmperModuleDependencyCompletionProvider : AmperValueCompletionProvider, DumbAware {
    override fun provideVariantsForValue(
        parameters: CompletionParameters,
        schemaPath: List<AmperElementPathStep>,
        resolvedType: ResolvedType,
        result: CompletionResultSet,
    ) {
        // Key positions get no module variants.
        if (resolvedType.constructedFromKey) {
            return
        }
        val valueType = resolvedType.schemaType
        if (!valueType.isModuleDependency(false)) return
        val element = parameters.position
        // The prefix is the typed text before the dummy identifier, so matching runs against what
        // the user entered.
        val prefix = element.text.substringBefore(CompletionUtil.DUMMY_IDENTIFIER_TRIMMED)
        val newResult = result.withPrefixMatcher(result.prefixMatcher.cloneWithPrefix(prefix))
        val project = element.project
        val projectContext = project.getAmperProjectContext() ?: return
        // The current file must have a virtual file to be excluded from the list and to compute
        // relative paths from.
        val currentModule = parameters.originalFile.virtualFile ?: return
        // Unlike catalog entries, existing items are compared as written, with no "$" stripping.
        val existingDeclarations = collectExistingDependencies(element)

        for (module in projectContext.amperModuleFiles) {
            // Skipping the current module file keeps a module from being offered as its own
            // dependency.
            if (currentModule == module) continue
            val moduleFolder = module.parent ?: continue
            // Modules whose folder has no path relative to the project root are skipped.
            val moduleFolderPath = VfsUtil.getRelativePath(moduleFolder, projectContext.projectRootDir) ?: continue
            var moduleName = moduleFolderPath
            // A module located directly in the project root has an empty relative path, so it gets
            // the localized root name instead.
            if (moduleName.isBlank()) {
                moduleName = AmperBundle.message("completion.root.module.name")
            }
            val moduleFile = VirtualFileUtil.findPsiFile(module, project) ?: continue
            // This path is both the inserted text and the value compared with existing
            // declarations.
            val moduleRelativePath = findModuleRelativePath(currentModule, moduleFolder) ?: continue
            if (moduleRelativePath !in existingDeclarations) {
                // The lookup string is the relative path, with the folder name added as a second
                // lookup string. For a module in folder "libs/core" under the root, either typed
                // form finds it, and "libs/core" is displayed.
                val lookup = LookupElementBuilder.create(moduleFile, moduleRelativePath)
                    .withLookupString(moduleName)
                    .withPresentableText(moduleName)
                    .withIcon(AmperIcons.FileType)
                newResult.addElement(lookup)
            }
        }
    }

    /**
     * Links declared in the same list.
     */
    private fun collectExistingDependencies(element: PsiElement): List<String> {
        // Strict parent search. Outside a sequence no module is treated as already declared.
        val sequence = PsiTreeUtil.getParentOfType(element, YAMLSequence::class.java, true)
        return sequence?.items?.mapNotNull {
            when (val value = it.value) {
                is YAMLScalar -> value.textValue
                is YAMLMapping -> value.keyValues.singleOrNull()?.keyText
                else -> null
            }
        } ?: emptyList()
    }
}
