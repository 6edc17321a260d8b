/*
 * Flags entries in a Gradle version catalog whose inline notation also appears as an explicit
 * dependency in Amper module files, and offers quick fixes that switch those modules to the
 * catalog entry. Before visiting, the inspection finds the project file from the catalog's
 * directory and resolves its top-level "modules" list to module directories. That list then limits
 * which indexed module files count. For each TOML key-value, the Amper file-based index is queried
 * twice under the same dependency key: once for files containing it and once for every recorded
 * version.
 */
package com.intellij.amper.codeInsight.toml

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.index.AmperIndex
import com.intellij.amper.codeInsight.index.amperIndexId
import com.intellij.amper.findProjectFile
import com.intellij.amper.isGradleCatalog
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FileBasedIndex
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import org.toml.lang.psi.TomlKeyValue
import org.toml.lang.psi.TomlVisitor

internal class AmperReplaceExplicitDependencyWithCatalogEntry : LocalInspectionTool() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        // Only catalog files are inspected; any other file gets a visitor that does nothing.
        val catalogFile = holder.file.takeIf { it.isGradleCatalog() } ?: return PsiElementVisitor.EMPTY_VISITOR
        // Null when no project file is found, it has no "modules" property, or the value can't be
        // read as an array. Later, that null means module files from anywhere are accepted.
        val referencedModuleDirs = catalogFile.parent.findProjectFile()?.let { projectFile ->
            projectFile.findTopLevelProperty("modules")
                ?.valueElement
                ?.let {
                    // The modules value may be YAML or Amper PSI, or a leaf token whose parent is
                    // one of these. The matching walker turns it into a JSON-like adapter so the
                    // list can be read as an array. Any other element gives null.
                    val jsonWalker = when (it) {
                        is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                        is AmperElement -> AmperJsonLikePsiWalker
                        is LeafPsiElement -> {
                            when (it.parent) {
                                is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                                is AmperElement -> AmperJsonLikePsiWalker
                                else -> null
                            }
                        }

                        else -> null
                    }
                    jsonWalker?.createValueAdapter(it)
                }
                ?.asArray
                ?.elements
                ?.map { it.delegate }
                ?.mapNotNull { it.references.lastOrNull() }
                // references to amper module files are directories, e.g. ['libs/foo'] or ['.'],
                // where 'modules.yaml' lives in 'libs/foo' or we just don't specify the path at all,
                // implying it's a single module in the same directory as modules.yaml
                ?.mapNotNull { (it.resolve() as? PsiDirectory)?.virtualFile }
        }
        // referencedModuleDirs is computed once per file and shared by every visit below.
        return object : TomlVisitor() {
            override fun visitKeyValue(element: TomlKeyValue) {
                // Entries without an inline notation are skipped; the notation is unquoted before
                // parsing.
                val inlineDependencyDeclaration = getInlineNotation(element)?.let { StringUtil.unquoteString(it) }
                if (inlineDependencyDeclaration != null) {
                    // Splitting on the last colon keeps group and artifact together:
                    // "org.example:lib:1.2" gives depName "org.example:lib" and version "1.2". No
                    // colon (-1) or a colon at index 0 skips the entry.
                    val lastColonPos = inlineDependencyDeclaration.lastIndexOf(':')
                    if (lastColonPos > 0) {
                        val depName = inlineDependencyDeclaration.substring(0, lastColonPos)
                        val version = inlineDependencyDeclaration.substring(lastColonPos + 1)

                        // The sequence is lazy, so the any() check below stops at the first module
                        // file that passes the directory filter.
                        val containingFiles = FileBasedIndex.getInstance().getContainingFilesIterator(
                            amperIndexId,
                            AmperIndex.Util.getDependencyKey(depName),
                            GlobalSearchScope.everythingScope(element.project)
                        ).asSequence()
                            .filter { amperModuleFile ->
                                // no project file, allow module files from everywhere
                                referencedModuleDirs?.contains(amperModuleFile.parent) ?: true
                            }

                        // Nothing is reported unless at least one accepted module file declares
                        // this dependency.
                        if (containingFiles.any()) {
                            // Versions are read from every indexed file with this key, not only
                            // the filtered module files.
                            val allVersions = FileBasedIndex.getInstance().getValues(
                                amperIndexId,
                                AmperIndex.Util.getDependencyKey(depName),
                                GlobalSearchScope.everythingScope(element.project)
                            )
                            // For example, catalog version 1.2 with indexed values 1.2 and 1.3
                            // gives true.
                            val hasOtherVersions = allVersions.any { it != version }
                            // The weak warning sits on the key. The first fix is always offered
                            // and is marked unusedVersion when no other version was seen. A second
                            // fix with explicitVersion = true is added only when versions differ.
                            // Both build the catalog reference as "$libs." plus the key with
                            // hyphens turned into dots, so "foo-bar" becomes "$libs.foo.bar".
                            holder.registerProblem(
                                element.key,
                                AmperBundle.message("inspections.duplicate.dependencies.outside.catalog"),
                                ProblemHighlightType.WEAK_WARNING,
                                *listOfNotNull(
                                    LocalQuickFix.from(
                                        UpdateWithCatalogVersionFix(
                                            dependencyName = depName,
                                            currentVersion = version,
                                            catalogKey = "\$libs." + element.keyText.replace('-', '.'),
                                            explicitVersion = false,
                                            unusedVersion = !hasOtherVersions
                                        )
                                    ),
                                    (
                                        if (hasOtherVersions) UpdateWithCatalogVersionFix(
                                            dependencyName = depName,
                                            currentVersion = version,
                                            catalogKey = "\$libs." + element.keyText.replace('-', '.'),
                                            explicitVersion = true,
                                            unusedVersion = false
                                        ) else null
                                    )?.let { LocalQuickFix.from(it) }
                                ).toTypedArray()
                            )
                        }
                    }

                }
                // Hands off to the base visitor after the check, whether or not a problem was
                // registered.
                super.visitKeyValue(element)
            }
        }
    }
}
