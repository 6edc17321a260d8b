// Stand-in for the IDE host's file template descriptors: a group of templates named by their file names.
package com.intellij.ide.fileTemplates

import javax.swing.Icon

open class FileTemplateDescriptor(val fileName: String, val icon: Icon?) {
    open fun getDisplayName(): String = fileName
}

class FileTemplateGroupDescriptor(val title: String, val icon: Icon?, vararg val templates: FileTemplateDescriptor)

interface FileTemplateGroupDescriptorFactory {
    fun getFileTemplatesDescriptor(): FileTemplateGroupDescriptor
}
