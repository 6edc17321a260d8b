/*
 * Builds a command that creates the keystore properties file named by the module's signing
 * configuration and fills it with four signing keys. perform resolves that path against the module
 * file's directory and writes default content. It then starts a template whose fields sit at
 * offsets computed from the same keys and defaults, so the text and the offsets must change
 * together. When the template finishes, the editor returns to the module file.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.getAmperSigningConfig
import com.intellij.lang.properties.PropertiesFileType
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.FutureVirtualFile
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandAction
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModCreateFile
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModNothing
import com.intellij.modcommand.ModStartTemplate
import com.intellij.modcommand.Presentation
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.refreshAndFindVirtualDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

import java.nio.file.Paths

import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.name

import org.jetbrains.amper.frontend.schema.KeystoreProperty

class GenerateKeystorePropertiesFileFixModCommand(val psiElement: PsiElement) : ModCommandAction {
    override fun getPresentation(context: ActionContext): Presentation = Presentation.of(familyName)

    override fun perform(context: ActionContext): ModCommand {
        // A missing module directory, signing configuration or configured properties path yields
        // an empty command.
        val moduleDir = context.file().parent ?: return ModNothing.NOTHING
        val amperSigningConfig = context.file().getAmperSigningConfig() ?: return ModNothing.NOTHING
        val propertiesFilePath = amperSigningConfig.propertiesFile ?: return ModNothing.NOTHING
        val propertiesFileActualPath = moduleDir.virtualFile.toNioPath().resolve(propertiesFilePath)
        // The parent directory must already be found in the VFS; if it is not, the command is
        // empty and no directories are created.
        val propertiesDir = propertiesFileActualPath.parent.refreshAndFindVirtualDirectory() ?: return ModNothing.NOTHING

        val keystoreFutureVirtualFile =
            FutureVirtualFile(propertiesDir, propertiesFilePath.name, PropertiesFileType.INSTANCE)
        // Written with forward slashes, since a properties file reads a backslash as an escape.
        val defaultKeystorePath = Paths.get(System.getProperty("user.home"))
            .resolve(".keystores")
            .resolve("release.keystore")
            .invariantSeparatorsPathString
        val storeFileKey = KeystoreProperty.StoreFile.key
        val storePasswordKey = KeystoreProperty.StorePassword.key
        val keyAliasKey = KeystoreProperty.KeyAlias.key
        val keyPasswordKey = KeystoreProperty.KeyPassword.key
        val defaultKeyAlias = "keyAlias"
        // trimIndent strips the common indent and the blank first and last lines. The text
        // therefore starts at offset 0 with the store file key, and its lines are separated by
        // single newlines, which the offsets below rely on.
        val keystorePropertiesFileContent = """
            $storeFileKey=$defaultKeystorePath
            $storePasswordKey=
            $keyAliasKey=$defaultKeyAlias
            $keyPasswordKey=
    """.trimIndent()
        val fileCreationCommand = ModCreateFile(keystoreFutureVirtualFile, ModCreateFile.Text(keystorePropertiesFileContent))

        // The +1 skips the "=" after the key. For example, with a 9-character key and a
        // 30-character path, this field covers offsets 10 to 40.
        val storeFileTemplateFieldStartOffset = storeFileKey.length + 1
        val storeFileTemplateFieldEndOffset = storeFileTemplateFieldStartOffset + defaultKeystorePath.length

        // The +2 covers the newline ending the previous line and the "=" after this key. The
        // password value is empty, so this field is a zero-width range.
        val storePasswordTemplateFieldStartOffset = storeFileTemplateFieldEndOffset + storePasswordKey.length + 2

        // This field starts after the empty store password value, its newline, the key and its
        // "=".
        val keyAliasTemplateFieldStartOffset = storePasswordTemplateFieldStartOffset + keyAliasKey.length + 2
        val keyAliasTemplateFieldEndOffset = keyAliasTemplateFieldStartOffset + defaultKeyAlias.length

        val keyPasswordTemplateFieldStartOffset = keyAliasTemplateFieldEndOffset + keyPasswordKey.length + 2

        val templateFields = listOf<ModStartTemplate.TemplateField>(
            ModStartTemplate.EndField(TextRange(storeFileTemplateFieldStartOffset, storeFileTemplateFieldEndOffset)),
            ModStartTemplate.EndField(TextRange(storePasswordTemplateFieldStartOffset, storePasswordTemplateFieldStartOffset)),
            ModStartTemplate.EndField(TextRange(keyAliasTemplateFieldStartOffset, keyAliasTemplateFieldEndOffset)),
            ModStartTemplate.EndField(TextRange(keyPasswordTemplateFieldStartOffset, keyPasswordTemplateFieldStartOffset)),
        )
        // After the template is finished, navigate back to the module file
        val navigateBackToModuleFile: (PsiFile) -> ModCommand = {
            ModNavigate(context.file().virtualFile, 0, 0, 0)
        }
        val keystoreTemplate = ModStartTemplate(keystoreFutureVirtualFile, templateFields, navigateBackToModuleFile)

        // The template refers to the file being created, so file creation comes first in the
        // composite.
        return ModCompositeCommand(listOf(fileCreationCommand, keystoreTemplate))
    }

    /**
     * Falls back to "keystore.properties" when no properties file is configured.
     */
    override fun getFamilyName(): String = AmperBundle.message("generate.keystore.quickfix.title.generate.properties",
        psiElement.containingFile.getAmperSigningConfig()?.propertiesFile ?: "keystore.properties")
}
