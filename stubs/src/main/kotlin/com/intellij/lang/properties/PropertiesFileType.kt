// Stand-in for the IDE host's properties plug-in: the language and the file type of `.properties` files.
package com.intellij.lang.properties

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

class PropertiesLanguage private constructor() : Language("Properties") {
    companion object {
        @JvmField val INSTANCE = PropertiesLanguage()
    }
}

class PropertiesFileType private constructor() : LanguageFileType(PropertiesLanguage.INSTANCE) {
    override val name = "Properties"
    override val description = "Properties"
    override val defaultExtension = "properties"
    override val icon: Icon? = null

    companion object {
        @JvmField val INSTANCE = PropertiesFileType()
    }
}
