package com.intellij.amper.project.entities

import com.intellij.java.library.MavenCoordinates
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import kotlin.jvm.JvmName
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Workspace entity attached to a library imported by Amper: the platforms it was resolved for and
 * its Maven coordinates.
 */
interface AmperLibraryExtensionEntity : WorkspaceEntity {

    val library: LibraryEntity
    val platforms: Set<AmperModel.Fragment.Platform>
    val coordinates: MavenCoordinates

    /** Coordinates of the multiplatform library this platform-specific library belongs to, if any. */
    val parentKmpCoordinates: MavenCoordinates?

    //region generated code
    @GeneratedCodeApiVersion(3)
    interface Builder : WorkspaceEntity.Builder<AmperLibraryExtensionEntity> {
        override var entitySource: EntitySource
        var library: LibraryEntity.Builder
        var platforms: MutableSet<AmperModel.Fragment.Platform>
        var coordinates: MavenCoordinates
        var parentKmpCoordinates: MavenCoordinates?
    }

    companion object : EntityType<AmperLibraryExtensionEntity, Builder>() {
        @JvmOverloads
        @JvmStatic
        @JvmName("create")
        operator fun invoke(
            platforms: Set<AmperModel.Fragment.Platform>,
            coordinates: MavenCoordinates,
            entitySource: EntitySource,
            init: (Builder.() -> Unit)? = null,
        ): Builder {
            // library is set when the builder is assigned to LibraryEntity.Builder.amperLibraryExtension.
            val builder = builder()
            builder.platforms = platforms.toMutableSet()
            builder.coordinates = coordinates
            builder.entitySource = entitySource
            init?.invoke(builder)
            return builder
        }
    }
    //endregion

}
