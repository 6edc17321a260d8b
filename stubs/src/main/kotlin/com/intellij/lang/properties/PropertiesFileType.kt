// Stand-in for the IDE host's properties plug-in: the file type of `.properties` files.
package com.intellij.lang.properties

import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

class PropertiesFileType private constructor() : FileType {
    override val name = "Properties"
    override val description = "Properties"
    override val defaultExtension = "properties"
    override val icon: Icon? = null

    companion object {
        @JvmField val INSTANCE = PropertiesFileType()
    }
}
