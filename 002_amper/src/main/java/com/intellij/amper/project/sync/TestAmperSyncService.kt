package com.intellij.amper.project.sync

import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.ex.ProjectManagerEx
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly

// Usage in tests:
// -- call 'testAmperSyncService.waitSyncFinished()' via testing thread, it blocks until the next sync finishes
@TestOnly
class TestAmperSyncService {
    /**
     * Blocks the calling thread until the next sync finishes. The listener is subscribed on the
     * first open project, so at least one project must be open.
     */
    fun waitSyncFinished() {
        val syncFinished = CompletableDeferred<Unit>()
        // Subscribed before waiting, so a sync that finishes right after the call is not missed.
        val connection = ProjectManagerEx.getInstanceEx().getOpenProjects()[0].messageBus.connect()
        connection.subscribe(AmperSyncListener.TOPIC, object : AmperSyncListener {
            override fun syncFinished(task: AmperSyncTaskDescriptor, result: AmperSyncResult) {
                // Completes only once, and disconnecting stops further callbacks from this
                // subscription.
                syncFinished.complete(Unit)
                connection.disconnect()
            }
        })

        runBlockingCancellable {
            syncFinished.await()
        }
    }
}
