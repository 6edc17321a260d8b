// Stand-in for the IDE host's entity sources of entities loaded from the IDE's own project files.
package com.intellij.platform.workspace.jps

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

sealed class JpsProjectFileEntitySource : EntitySource {
    /** Entities stored in a file of the `.idea` directory [directory]. */
    data class FileInDirectory(val directory: VirtualFileUrl) : JpsProjectFileEntitySource() {
        override val virtualFileUrl: VirtualFileUrl get() = directory
    }
}
