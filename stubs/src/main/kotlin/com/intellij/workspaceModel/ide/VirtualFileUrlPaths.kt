// Stand-in for the IDE host's conversion of workspace-model URLs to paths.
package com.intellij.workspaceModel.ide

import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.nio.file.Path

fun VirtualFileUrl.toPath(): Path = Path.of(VfsUtilCore.urlToPath(url))

object VirtualFileUrlManagerUtil {
    @JvmStatic
    fun toPath(url: VirtualFileUrl): Path = url.toPath()
}
