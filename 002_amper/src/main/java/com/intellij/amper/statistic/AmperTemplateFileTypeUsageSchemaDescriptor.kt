/*
 * Tells the platform's file type usage statistics that a file fits this schema when it is an Amper
 * template file.
 */
package com.intellij.amper.statistic

import com.intellij.amper.isAmperTemplateFile
import com.intellij.internal.statistic.collectors.fus.fileTypes.FileTypeUsageSchemaDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class AmperTemplateFileTypeUsageSchemaDescriptor: FileTypeUsageSchemaDescriptor {
    override fun describes(project: Project, file: VirtualFile) = file.isAmperTemplateFile()
}
