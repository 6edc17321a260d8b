/*
 * Offers two mod-command fixes that add missing source folders beside the module file: one for
 * plain `src` and `test`, and one that also adds a `src@`/`test@` pair for each non-common
 * platform. Both pass a list of names to createFolders. It finds the module directory from the
 * context file and chains one directory-creation command for each name that is not already there,
 * so applying a fix a second time creates nothing.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.FutureVirtualFile
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandAction
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.Presentation
import org.jetbrains.amper.frontend.Platform

/**
 * Creates the module's `src` and `test` folders next to its module file.
 */
class GenerateSourceFoldersFix : ModCommandAction {
    override fun getFamilyName(): String = AmperBundle.message("inspections.empty.module.generate.folders")
    override fun getPresentation(context: ActionContext): Presentation = Presentation.of(familyName)
    override fun perform(context: ActionContext): ModCommand = createFolders(context, listOf("src", "test"))
}

/**
 * Creates `src` and `test` and, for each of [platforms], `src@<platform>` and `test@<platform>`.
 */
class GenerateSourceFoldersWithPlatformsFix(private val platforms: Collection<Platform>) : ModCommandAction {
    override fun getFamilyName(): String = AmperBundle.message("inspections.empty.module.generate.folders.platforms")
    override fun getPresentation(context: ActionContext): Presentation = Presentation.of(familyName)
    /**
     * COMMON is filtered out, so it adds no suffixed pair. For example, platforms {COMMON, JVM}
     * give src, test, then `src@` and `test@` with JVM's pretty name.
     */
    override fun perform(context: ActionContext): ModCommand =
        createFolders(context, listOf("src", "test") + platforms.filter { it != Platform.COMMON }.flatMap { listOf("src@${it.pretty}", "test@${it.pretty}") })
}

/** The folders of [names] the module directory lacks. */
private fun createFolders(context: ActionContext, names: List<String>): ModCommand {
    // A file with no virtual file or no parent directory gives a no-op command instead of failing.
    val moduleDir = context.file().originalFile.virtualFile?.parent ?: return ModCommand.nop()
    // Existing children are skipped and the rest are folded onto nop, so if every name is present
    // the result stays nop.
    return names.filter { moduleDir.findChild(it) == null }
        .fold(ModCommand.nop()) { command, name -> command.andThen(ModCreateFile(FutureVirtualFile(moduleDir, name, null), ModCreateFile.Directory())) }
}
