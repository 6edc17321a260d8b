package com.intellij.amper.project.sync

import com.intellij.util.messages.Topic

/**
 * Receives notifications when an Amper project sync starts and finishes.
 */
interface AmperSyncListener {

    /**
     * Both callbacks have empty default bodies, so a listener may override only one.
     */
    fun syncStarted(task: AmperSyncTaskDescriptor) {}

    fun syncFinished(task: AmperSyncTaskDescriptor, result: AmperSyncResult) {}

    /**
     * Published before [syncFinished], and only when the sync succeeded.
     */
    fun syncFinishedSuccessfully(task: AmperSyncTaskDescriptor) {}

    companion object {
        val TOPIC: Topic<AmperSyncListener> = Topic.create(AmperSyncListener::class.java.simpleName, AmperSyncListener::class.java)
    }
}
