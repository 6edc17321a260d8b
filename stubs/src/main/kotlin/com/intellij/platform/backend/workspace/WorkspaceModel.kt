// Stand-in for the IDE host's project workspace model: the committed entity snapshot of a
// project, replaced as a whole by each update.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.EntityStorageImpl
import com.intellij.platform.workspace.storage.impl.MutableEntityStorageImpl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager

class WorkspaceModel {
    @Volatile
    private var snapshot = EntityStorageImpl()
    private val urlManager = VirtualFileUrlManager()

    /** The last committed entities; later updates never change it. */
    val currentSnapshot: EntityStorage get() = snapshot

    fun getVirtualFileUrlManager(): VirtualFileUrlManager = urlManager

    /** Runs [updater] on a copy of the snapshot and commits a copy of the result. */
    suspend fun update(description: String, updater: (MutableEntityStorage) -> Unit) {
        synchronized(this) {
            val storage = MutableEntityStorageImpl(snapshot.copyRecords())
            updater(storage)
            snapshot = EntityStorageImpl(storage.copyRecords())
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): WorkspaceModel = project.service()
    }
}

val Project.workspaceModel: WorkspaceModel get() = WorkspaceModel.getInstance(this)

val VirtualFileUrl.virtualFile: VirtualFile? get() = VirtualFileManager.getInstance().findFileByUrl(url)

object VirtualFileUrls {
    @JvmStatic
    fun getVirtualFile(url: VirtualFileUrl): VirtualFile? = url.virtualFile
}
