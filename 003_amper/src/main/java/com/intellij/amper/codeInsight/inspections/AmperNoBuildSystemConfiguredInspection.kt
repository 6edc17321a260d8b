/*
 * Checks Amper module files by passing their top-level `product` property, when there is one, to
 * `checkForStructure` from the base class, and holds helpers shared with the quick fixes. The
 * helpers cover the file names that count as build-system configuration, a blocking fetch of the
 * latest Amper version, a blocking VFS refresh of given paths, and restarting analysis for the
 * open Amper files.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperDistribution
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.isAmperFile
import com.intellij.amper.isAmperModuleFile
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.findDocument
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CompletableDeferred
import java.nio.file.Path

/**
 * Checks the `product` of module files.
 */
class AmperNoBuildSystemConfiguredInspection : AmperNoBuildSystemConfiguredInspectionBase() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
        override fun visitFile(file: PsiFile) {
            // Other files, and module files without a `product` property, produce no problems.
            if (file.isAmperModuleFile()) file.findTopLevelProperty("product")?.let { checkForStructure(it, file, holder) }
        }
    }
}

/**
 * File names treated as build-system configuration; `rehighlightAmperFiles` compares a changed
 * file name against them.
 */
internal val buildSystemFiles by lazy {
    listOf(
        "settings.gradle.kts",
        "settings.gradle.dcl",
        "settings.gradle",
        "amper",
        "amper.bat"
    )
}

/**
 * Blocks the caller until the latest version is fetched, while still honouring progress
 * cancellation; the fix puts the result into the generated settings script.
 */
internal fun amperVersion() = runBlockingMaybeCancellable {
    AmperDistribution.fetchLatestVersion()
}

/**
 * Does the VFS refresh on the EDT and blocks the caller until that work completes, so the files
 * can be found as VirtualFiles once this returns; the deferred carries completion from the EDT
 * block to the waiting thread.
 */
fun refreshFilesInVfs(vararg paths: Path) {
    val refreshed = CompletableDeferred<Unit>()
    runInEdt {
        paths.forEach {
            VirtualFileManager.getInstance().refreshAndFindFileByNioPath(it)
        }
        refreshed.complete(Unit)
    }
    runBlockingMaybeCancellable { refreshed.await() }
}

/**
 * A null name always restarts analysis; a given name does so only when it is in
 * `buildSystemFiles`, so "amper.bat" triggers it and "build.gradle.kts" does not. Only Amper files
 * open in editors are restarted, and files without a document or PSI are skipped.
 */
internal fun rehighlightAmperFiles(project: Project, fileName: String? = null) {
    if (fileName == null || fileName in buildSystemFiles) {
        val openFiles = FileEditorManager.getInstance(project).openFiles
        val amperFiles = openFiles.filter(VirtualFile::isAmperFile)
        for (file in amperFiles) {
            val document = file.findDocument() ?: continue
            val psi = PsiDocumentManager.getInstance(project).getPsiFile(document) ?: continue
            DaemonCodeAnalyzer.getInstance(project).restart(psi)
        }
    }
}
