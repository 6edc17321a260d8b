/*
 * Tells the platform's file type usage statistics that a file fits this schema when it is an Amper
 * module file.
 */
package com.intellij.amper.statistic

import com.intellij.amper.isAmperModuleFile
import com.intellij.internal.statistic.collectors.fus.fileTypes.FileTypeUsageSchemaDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class AmperModuleFileTypeUsageSchemaDescriptor: FileTypeUsageSchemaDescriptor {
    override fun describes(project: Project, file: VirtualFile) = file.isAmperModuleFile()
}
