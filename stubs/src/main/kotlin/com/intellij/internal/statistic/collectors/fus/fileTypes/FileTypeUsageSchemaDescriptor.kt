// Stand-in for the IDE host's file-type usage schema: tells whether a file belongs to the schema it is registered for.
package com.intellij.internal.statistic.collectors.fus.fileTypes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileTypeUsageSchemaDescriptor {
    fun describes(project: Project, file: VirtualFile): Boolean
}
