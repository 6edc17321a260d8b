/*
 * Helpers for reading and changing the Amper extension entity that hangs off an IntelliJ workspace
 * library entity. The modify function passes the builder class to modifyEntity, so the lambda runs
 * on a builder and the stored, updated entity comes back.
 */
package com.intellij.amper.project.entities

import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegate
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegateMutable

public fun MutableEntityStorage.modifyAmperLibraryExtensionEntity(entity: AmperLibraryExtensionEntity,
        modification: AmperLibraryExtensionEntity.Builder.() -> Unit): AmperLibraryExtensionEntity {
  return modifyEntity(AmperLibraryExtensionEntity.Builder::class.java, entity, modification)
}

/**
 * The builder-side property is for writes within a mutable storage; the read-only one below reads
 * the extension from a stored library, and is null when none is attached.
 */
public var LibraryEntity.Builder.amperLibraryExtension: AmperLibraryExtensionEntity.Builder? by WorkspaceEntityExtensionDelegateMutable(
        AmperLibraryExtensionEntity::class.java)
public val LibraryEntity.amperLibraryExtension: AmperLibraryExtensionEntity? by WorkspaceEntityExtensionDelegate()
