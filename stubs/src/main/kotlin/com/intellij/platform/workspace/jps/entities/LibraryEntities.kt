// Stand-in for the IDE host's library entities: libraries, their ids, tables, roots and properties.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegateMutable
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * There is no global library table id here, unlike the IDE, which also has one for
 * application-level libraries.
 */
sealed interface LibraryTableId {
    data object ProjectLibraryTableId : LibraryTableId
    data class ModuleLibraryTableId(val moduleId: ModuleId) : LibraryTableId
}

data class LibraryId(val name: String, val tableId: LibraryTableId) : SymbolicEntityId<LibraryEntity>

data class LibraryTypeId(val name: String)

data class LibraryRootTypeId(val name: String) {
    companion object {
        val COMPILED = LibraryRootTypeId("CLASSES")
        val SOURCES = LibraryRootTypeId("SOURCES")
    }
}

data class LibraryRoot(val url: VirtualFileUrl, val type: LibraryRootTypeId)

interface LibraryEntity : WorkspaceEntityWithSymbolicId {
    val name: String
    val tableId: LibraryTableId
    val roots: List<LibraryRoot>
    val typeId: LibraryTypeId?
    override val symbolicId: LibraryId get() = LibraryId(name, tableId)

    interface Builder : WorkspaceEntity.Builder<LibraryEntity> {
        var name: String
        var tableId: LibraryTableId
        var roots: MutableList<LibraryRoot>
        var typeId: LibraryTypeId?
    }

    companion object : EntityType<LibraryEntity, Builder>() {
        operator fun invoke(name: String, tableId: LibraryTableId, roots: List<LibraryRoot>, entitySource: EntitySource, init: (Builder.() -> Unit)? = null) =
            builder(init, "name" to name, "tableId" to tableId, "roots" to roots, "entitySource" to entitySource)
    }
}

typealias LibraryEntityBuilder = LibraryEntity.Builder

interface LibraryPropertiesEntity : WorkspaceEntity {
    val library: LibraryEntity
    val propertiesXmlTag: String?

    interface Builder : WorkspaceEntity.Builder<LibraryPropertiesEntity> {
        var library: LibraryEntity.Builder
        var propertiesXmlTag: String?
    }

    companion object : EntityType<LibraryPropertiesEntity, Builder>() {
        operator fun invoke(entitySource: EntitySource, init: (Builder.() -> Unit)? = null) = builder(init, "entitySource" to entitySource)
    }
}

var LibraryEntity.Builder.libraryProperties: LibraryPropertiesEntity.Builder?
    by WorkspaceEntityExtensionDelegateMutable(LibraryPropertiesEntity::class.java)
