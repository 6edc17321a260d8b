/*
 * Helpers for the Amper workspace entities and for reading the synced Amper model from a project.
 * Three modify functions run a lambda on an entity's builder inside a MutableEntityStorage and
 * return the updated entity. A pair of extension properties links a fragment entity to a module
 * entity. The builder-side property is used for writes, and the plain one for reads from stored
 * modules. The other properties read from a fragment's settings set or from the project's current
 * workspace snapshot.
 */
package com.intellij.amper.project.entities

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegate
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegateMutable

public fun MutableEntityStorage.modifyAmperModelEntity(entity: AmperModelEntity,
    modification: AmperModelEntity.Builder.() -> Unit): AmperModelEntity {
  return modifyEntity(AmperModelEntity.Builder::class.java, entity, modification)
}

public fun MutableEntityStorage.modifyAmperIdeStateEntity(entity: AmperIdeStateEntity,
    modification: AmperIdeStateEntity.Builder.() -> Unit): AmperIdeStateEntity {
  return modifyEntity(AmperIdeStateEntity.Builder::class.java, entity, modification)
}

public fun MutableEntityStorage.modifyAmperFragmentEntity(entity: AmperFragmentEntity,
    modification: AmperFragmentEntity.Builder.() -> Unit): AmperFragmentEntity {
  return modifyEntity(AmperFragmentEntity.Builder::class.java, entity, modification)
}

public var ModuleEntity.Builder.amperFragment: AmperFragmentEntity.Builder? by WorkspaceEntityExtensionDelegateMutable(
    AmperFragmentEntity::class.java)
public val ModuleEntity.amperFragment: AmperFragmentEntity? by WorkspaceEntityExtensionDelegate()

/**
 * Returns the first JVM settings entry in the set, or null if there is none; if the set holds
 * several of this type, its iteration order picks which one is returned, and the same holds for
 * the android and kotlin getters below.
 */
val Set<AmperModel.Fragment.Settings>.jvm
    get() = filterIsInstance<AmperModel.Fragment.JvmSettings>().firstOrNull()

val Set<AmperModel.Fragment.Settings>.android
    get() = filterIsInstance<AmperModel.Fragment.AndroidSettings>().firstOrNull()

val Set<AmperModel.Fragment.Settings>.kotlin
    get() = filterIsInstance<AmperModel.Fragment.KotlinSettings>().firstOrNull()


/**
 * Reads the current snapshot each time it is called; it returns null before any model entity is
 * stored, and if several exist, only the first one found is returned.
 */
val Project.amperModelEntity: AmperModelEntity?
    get() = workspaceModel.currentSnapshot.entities(AmperModelEntity::class.java).firstOrNull()
/**
 * Null whenever amperModelEntity is null, so callers must handle the case where the project has no
 * synced model.
 */
val Project.syncedAmperModel
    get() = amperModelEntity?.model
