/*
 * Declares a workspace-model entity with a single field, the last sync stage committed. It also
 * declares the builder and factory that the workspace storage uses to create the entity. A caller
 * gets a builder from the companion's invoke and adds it to a mutable storage to record the stage.
 * The entity source set on it groups the entity with others from the same source.
 */
package com.intellij.amper.project.entities

import com.intellij.amper.project.sync.AmperSyncStage
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Workspace entity that records the last sync stage committed to the workspace model.
 */
interface AmperIdeStateEntity : WorkspaceEntity {

    val lastCompletedSyncStage: AmperSyncStage

    //region generated code
    @GeneratedCodeApiVersion(3)
    interface Builder : WorkspaceEntity.Builder<AmperIdeStateEntity> {
        override var entitySource: EntitySource
        var lastCompletedSyncStage: AmperSyncStage
    }

    companion object : EntityType<AmperIdeStateEntity, Builder>() {
        @JvmOverloads
        @JvmStatic
        @JvmName("create")
        operator fun invoke(
            lastCompletedSyncStage: AmperSyncStage,
            entitySource: EntitySource,
            init: (Builder.() -> Unit)? = null,
        ): Builder {
            // Both required fields are set before init runs, so init may read or override them.
            val builder = builder()
            builder.lastCompletedSyncStage = lastCompletedSyncStage
            builder.entitySource = entitySource
            init?.invoke(builder)
            return builder
        }
    }
    //endregion

}
