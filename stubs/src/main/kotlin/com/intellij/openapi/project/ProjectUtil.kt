// Stand-in for the IDE host's project helpers: the directory a project was opened from.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

object ProjectUtil {
    @JvmStatic fun guessProjectDir(project: Project): VirtualFile? = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}

fun Project.guessProjectDir(): VirtualFile? = ProjectUtil.guessProjectDir(this)
