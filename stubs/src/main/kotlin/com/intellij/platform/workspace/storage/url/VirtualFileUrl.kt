// Stand-in for the IDE host's workspace-model file URLs ("file:///a/b", "jar:///a/b.jar!/").
package com.intellij.platform.workspace.storage.url

import com.intellij.openapi.vfs.VfsUtilCore

class VirtualFileUrl(val url: String) {
    val presentableUrl: String get() = VfsUtilCore.urlToPath(url)

    val parent: VirtualFileUrl?
        get() {
            val path = url.substringAfter("://").trimEnd('/', '!')
            if (path.isEmpty()) return null
            val parentPath = path.substringBeforeLast('/', "").ifEmpty { if (path.startsWith("/")) "/" else return null }
            return VirtualFileUrl(url.substringBefore("://") + "://" + parentPath)
        }

    fun append(relativePath: String): VirtualFileUrl =
        VirtualFileUrl((if (url.endsWith("/")) url else "$url/") + relativePath.trim('/'))

    override fun equals(other: Any?) = other is VirtualFileUrl && other.url == url
    override fun hashCode() = url.hashCode()
    override fun toString() = url
}

class VirtualFileUrlManager {
    /**
     * Makes a new URL on each call, equal by text, where the IDE's manager interns URLs.
     */
    fun getOrCreateFromUrl(url: String): VirtualFileUrl = VirtualFileUrl(url)
}
