/*
 * Associates the amper extension with the Amper language and gives those files their name,
 * description and icon in the IDE.
 */
package com.intellij.amper.langImpl

import com.intellij.amper.icons.AmperIcons
import com.intellij.amper.lang.AmperLanguage
import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

object AmperFileType : LanguageFileType(AmperLanguage.INSTANCE) {
    override val name: String get() = "Amper"
    override val description: String get() = "Amper module and project files"
    override val defaultExtension: String get() = "amper"
    override val icon: Icon get() = AmperIcons.FileType
}
