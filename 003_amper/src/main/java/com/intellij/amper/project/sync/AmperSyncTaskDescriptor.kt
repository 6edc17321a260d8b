package com.intellij.amper.project.sync

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

/**
 * One sync request. [explicitReload] tells whether the user asked for it; [id] is unique per request
 * and takes no part in equality.
 */
data class AmperSyncTaskDescriptor(
    val projectRoot: Path,
    val explicitReload: Boolean,
    val withPreviewStage: Boolean = false,
) {
    val id: Int = counter.incrementAndGet()

    private companion object {
        val counter = AtomicInteger()
    }
}

enum class AmperSyncResult { SUCCESS, FAILURE, CANCELLED }

/**
 * Sync stages in the order they run. [size] is the stage's share of the sync progress.
 */
enum class AmperSyncStage(val size: Int) {
    PREVIEW(5),
    READ_MODEL(10),
    PROJECT_STRUCTURE(10),
    LOCAL_DEPENDENCIES(20),
    EXTERNAL_DEPENDENCIES(45),
    CONFIGURE_PLUGINS(5),
}
