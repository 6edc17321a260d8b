/*
 * Workspace-model entity that ties one Amper model fragment to a module entity. The companion's
 * invoke creates a Builder, sets the fragment and entity source, then runs the optional init
 * block. Module is not a parameter, so it has to be set in init or on the returned builder.
 */
package com.intellij.amper.project.entities

import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

interface AmperFragmentEntity : WorkspaceEntity {

    val fragment: AmperModel.Fragment
    val module: ModuleEntity

    //region generated code
    @GeneratedCodeApiVersion(3)
    interface Builder : WorkspaceEntity.Builder<AmperFragmentEntity> {
        override var entitySource: EntitySource
        var fragment: AmperModel.Fragment
        var module: ModuleEntity.Builder
    }

    companion object : EntityType<AmperFragmentEntity, Builder>() {
        /**
         * These annotations give Java callers a static create method, usable with or without init.
         */
        @JvmOverloads
        @JvmStatic
        @JvmName("create")
        operator fun invoke(
            fragment: AmperModel.Fragment,
            entitySource: EntitySource,
            init: (Builder.() -> Unit)? = null,
        ): Builder {
            val builder = builder()
            builder.fragment = fragment
            builder.entitySource = entitySource
            // Init runs after the fragment and source are assigned, so it can still replace them.
            init?.invoke(builder)
            return builder
        }
    }
    //endregion

}
