// Stand-in for the IDE host's path to workspace-model URL conversion.
package com.intellij.platform.workspace.storage.impl.url

import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import java.nio.file.Path

fun Path.toVirtualFileUrl(virtualFileUrlManager: VirtualFileUrlManager): VirtualFileUrl =
    virtualFileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(toAbsolutePath().normalize().toString()))
