/*
 * Maps IDE modules to Amper module files and to fragments in the project's synced Amper model, and
 * builds an SDK search scope for a module. A module counts as Amper when its workspace-model
 * entity's source is an AmperEntitySource. That source's file URL leads to the module file, which
 * is then matched against each synced module's sourceFileUrl to find the AmperModel.Module.
 * Fragments and platform modules are linked in both directions through AmperFragmentEntity. Each
 * lookup depends on the current workspace snapshot and synced model, and any missing link yields
 * null rather than an error.
 */
package com.intellij.amper

import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.entities.AmperFragmentEntity
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.amperFragment
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.JdkOrderEntry
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.impl.LibraryScopeCache
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.VirtualFileUrls
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridges

fun Module.isAmperModule(): Boolean {
    return asAmperEntitySource() != null
}

/**
 * Null when the module has no snapshot entity or when its entity source is of another type.
 */
private fun Module.asAmperEntitySource(): AmperEntitySource? = ModuleBridges.findSnapshotModuleEntity(this)?.entitySource as? AmperEntitySource

fun Module.findAmperModuleFile(): VirtualFile? {
    val amperSrc = asAmperEntitySource() ?: return null
    val virtualFile = VirtualFileUrls.getVirtualFile(amperSrc.virtualFileUrl ?: return null) ?: return null
    // A URL that resolves to a non-Amper file still gives null, so callers only ever get Amper
    // files.
    if (!virtualFile.isAmperFile()) return null
    return virtualFile
}

fun Module.findAmperModule(): AmperModel.Module? {
    val file = findAmperModuleFile() ?: return null
    return findAmperModuleForModuleFile(project, file)
}

fun findAmperModuleForModuleFile(file: PsiFile): AmperModel.Module? = findAmperModuleForModuleFile(file.project, file.virtualFile)

fun findAmperModuleForModuleFile(project: Project, file: VirtualFile): AmperModel.Module? {
    if (!file.isAmperFile()) return null

    // Null until a synced model exists; matching compares resolved VirtualFiles, and the first
    // module whose source URL resolves to this file wins.
    val syncedModel = project.syncedAmperModel ?: return null
    return syncedModel.modules?.firstOrNull { mod ->
        mod.sourceFileUrl?.let { VirtualFileUrls.getVirtualFile(it) } == file
    }
}

/**
 * Returns null and logs a warning if no fragment is found for the module.
 */
fun Module.findFragmentForPlatformModule(): AmperModel.Fragment? =
    ModuleBridges.findSnapshotModuleEntity(this)
        ?.amperFragment
        ?.fragment
        ?: run {
            val logger: Logger = fileLogger()
            logger.warn("Couldn't find the fragment for platform module $name")
            null
        }

fun AmperModel.Fragment.findPlatformModuleForFragment(project: Project): Module? {
    val entityStorage = WorkspaceModel.getInstance(project).currentSnapshot
    // Scans every AmperFragmentEntity in the snapshot for one holding an equal fragment; the same
    // snapshot is then used to find the bridge Module, so both lookups see one state.
    val moduleEntity = entityStorage.entities(AmperFragmentEntity::class.java)
        .firstOrNull { it.fragment == this }
        ?.module
    return moduleEntity?.let { ModuleBridges.findModule(it, entityStorage) }
}

fun findAmperModuleAndFragment(moduleEntity: ModuleEntity, model: AmperModel): Pair<AmperModel.Module, AmperModel.Fragment>? {
    val amperModuleEntitySource = moduleEntity.entitySource as? AmperEntitySource ?: return null
    val fragment = moduleEntity.amperFragment?.fragment ?: return null
    val moduleFile = VirtualFileUrls.getVirtualFile(amperModuleEntitySource.virtualFileUrl ?: return null) ?: return null
    // Unlike findAmperModuleForModuleFile, this searches the given model rather than the project's
    // synced one and does not check isAmperFile.
    val amperModule = model.modules.firstOrNull { it.sourceFileUrl?.let { VirtualFileUrls.getVirtualFile(it) } == moduleFile } ?: return null
    return amperModule to fragment
}

internal fun PsiElement.findJvmMainFragmentModule(): Module? {
    val module = ModuleUtil.findModuleForPsiElement(this) ?: return null
    val amperModule = module.findAmperModule() ?: return null
    val jvmMainFragment = amperModule.fragments
        .singleOrNull { it.platforms == setOf(AmperModel.Fragment.Platform.JVM) && !it.isTest } ?: return null
    return jvmMainFragment.findPlatformModuleForFragment(module.project)
}

fun Module.sdkScope(): GlobalSearchScope {
    val sdkEntries = buildList {
        ModuleRootManager.getInstance(this@sdkScope).orderEntries().sdkOnly().forEach { entry ->
            if (entry is JdkOrderEntry) add(entry)
            // Returning true keeps the iteration going so every SDK entry is visited.
            true
        }
    }
    // Each JDK entry adds its cached SDK scope, and the result is the union of all of them.
    val scopes = sdkEntries.map { LibraryScopeCache.getInstance(project).getScopeForSdk(it) }
    return GlobalSearchScope.union(scopes)

}
