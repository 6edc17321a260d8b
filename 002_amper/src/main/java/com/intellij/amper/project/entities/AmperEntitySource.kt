package com.intellij.amper.project.entities

import com.intellij.platform.workspace.storage.EntitySource

/**
 * Marker type so entities created by Amper can be told apart by their source.
 */
interface AmperEntitySource: EntitySource
