package com.intellij.amper.project.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Marker type so entities created by Amper can be told apart by their source.
 */
interface AmperEntitySource: EntitySource

/** Source of the entities of one Amper module, keyed by its module file. */
data class AmperModuleEntitySource(override val virtualFileUrl: VirtualFileUrl) : AmperEntitySource

/** Source of the root module that covers the project directory. */
data class AmperRootModuleEntitySource(override val virtualFileUrl: VirtualFileUrl) : AmperEntitySource

/** Source of the entity holding the whole Amper model, keyed by the project directory. */
data class AmperModelEntitySource(override val virtualFileUrl: VirtualFileUrl) : AmperEntitySource

/** Source of the sync state entity. */
data class AmperIdeStateEntitySource(override val virtualFileUrl: VirtualFileUrl? = null) : AmperEntitySource

/** Source of the project libraries created from resolved dependencies. */
object AmperProjectLibraryEntitySource : AmperEntitySource
