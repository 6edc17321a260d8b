/*
 * Workspace-model entity that stores a whole AmperModel as a single value. Its companion creates a
 * Builder, assigns the model and entity source, then applies the optional init block, and returns
 * that builder.
 */
package com.intellij.amper.project.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

interface AmperModelEntity : WorkspaceEntity {

    val model: AmperModel

    //region generated code
    @GeneratedCodeApiVersion(3)
    interface Builder : WorkspaceEntity.Builder<AmperModelEntity> {
        override var entitySource: EntitySource
        var model: AmperModel
    }

    companion object : EntityType<AmperModelEntity, Builder>() {
        /**
         * These annotations expose invoke to Java as a static create method, with or without init.
         */
        @JvmOverloads
        @JvmStatic
        @JvmName("create")
        operator fun invoke(
            model: AmperModel,
            entitySource: EntitySource,
            init: (Builder.() -> Unit)? = null,
        ): Builder {
            val builder = builder()
            builder.model = model
            builder.entitySource = entitySource
            // Init runs last, so any model or source it assigns replaces the ones just set.
            init?.invoke(builder)
            return builder
        }
    }
    //endregion

}
