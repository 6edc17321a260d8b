// Stand-in for the IDE host's bridge between modules and their workspace-model entities.
package com.intellij.workspaceModel.ide.legacyBridge

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EntityStorage

object ModuleBridges {
    @JvmStatic
    fun findSnapshotModuleEntity(module: Module): ModuleEntity? = module.project.workspaceModel.currentSnapshot.resolve(ModuleId(module.name))

    /** The module of [entity] in the open project whose current snapshot is [storage]. */
    @JvmStatic
    fun findModule(entity: ModuleEntity, storage: EntityStorage): Module? =
        ProjectManager.getInstance().openProjects.firstOrNull { it.workspaceModel.currentSnapshot === storage }
            ?.let { ModuleManager.getInstance(it).findModuleByName(entity.name) }
}

/** The entity of this project library in [storage]. */
fun com.intellij.openapi.roots.libraries.Library.findLibraryEntity(storage: EntityStorage) =
    name?.let { storage.resolve(com.intellij.platform.workspace.jps.entities.LibraryId(it, com.intellij.platform.workspace.jps.entities.LibraryTableId.ProjectLibraryTableId)) }
