/*
 * A quick fix that asks AmperIndex for the files holding a dependency key and rewrites the
 * matching dependency entries to a catalog key. getFamilyName picks one of three messages from the
 * flags, and getPresentation shows that same text. perform chains one PSI update per file into a
 * single ModCommand.
 */
package com.intellij.amper.codeInsight.toml

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.dependencyEntries
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.index.AmperIndex
import com.intellij.amper.codeInsight.index.amperIndexId
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandAction
import com.intellij.modcommand.Presentation
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FileBasedIndex

/**
 * Writes [catalogKey] for the dependency [dependencyName] written out in Amper files: for every version, or with
 * [explicitVersion] only where it is the catalog's [currentVersion], the other versions staying written out.
 * [unusedVersion]: no file has another version.
 */
class UpdateWithCatalogVersionFix(
    private val dependencyName: String,
    private val currentVersion: String,
    private val catalogKey: String,
    private val explicitVersion: Boolean,
    private val unusedVersion: Boolean,
) : ModCommandAction {
    /**
     * explicitVersion is tested first, so it wins even when unusedVersion is also true.
     */
    override fun getFamilyName(): String = when {
        explicitVersion -> AmperBundle.message("inspections.duplicate.dependencies.outside.catalog.quickfix.same.version", catalogKey, currentVersion)
        unusedVersion -> AmperBundle.message("inspections.duplicate.dependencies.outside.catalog.quickfix", catalogKey)
        else -> AmperBundle.message("inspections.duplicate.dependencies.outside.catalog.quickfix.all.versions", catalogKey, currentVersion)
    }

    override fun getPresentation(context: ActionContext): Presentation = Presentation.of(familyName)

    override fun perform(context: ActionContext): ModCommand {
        // Built like the indexer's keys, so dependencyName has to be `group:artifact` with no
        // version.
        val key = AmperIndex.Util.getDependencyKey(dependencyName)
        // The index only narrows the search to files. The version check runs on each PSI copy
        // below, and folding from nop means no files leads to a command that does nothing.
        return FileBasedIndex.getInstance().getContainingFilesIterator(amperIndexId, key, GlobalSearchScope.everythingScope(context.project()))
            .asSequence().mapNotNull { PsiManager.getInstance(context.project()).findFile(it) }
            .fold(ModCommand.nop()) { command, file ->
                command.andThen(ModCommand.psiUpdate(file) { copy, _ ->
                    copy.dependencyEntries().filter { entry ->
                        val parts = entry.getDependencyText()?.split(':').orEmpty()
                        // For dependencyName `org.a:b`, the entry `org.a:b:1.0` matches. With
                        // explicitVersion and currentVersion `1.0`, the entry `org.a:b:2.0` is
                        // left as written.
                        parts.take(2).joinToString(":") == dependencyName && (!explicitVersion || parts.getOrNull(2) == currentVersion)
                    }.forEach { it.replaceWithDependency(catalogKey) }
                })
            }
    }
}
