/*
 * Provides two intentions that change files on disk next to the module file. They then refresh the
 * VFS so the IDE sees the changes. The rename fix fixes its new name at construction, moves the
 * file, refreshes, and then rewrites the `apply` entry's value. The keystore fix reads the
 * properties file named by the module's signing config, runs `keytool` and waits for it, then
 * refreshes the new keystore file.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.asProperty
import com.intellij.amper.codeInsight.createProperty
import com.intellij.amper.codeInsight.getAmperSigningConfig
import com.intellij.amper.codeInsight.inspections.refreshFilesInVfs
import com.intellij.amper.codeInsight.stringValue
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.moveTo
import kotlin.io.path.nameWithoutExtension
import org.jetbrains.amper.frontend.schema.KeystoreProperty

/** Renames the template an `apply` entry names to end with `.module-template.<ext>`, and the entry with it. */
class RenameTemplateFileFix(private val element: PsiElement) : IntentionAction {
    private val reference = element.stringValue.orEmpty()
    /**
     * Only the file name is kept here, for example "../templates/lib.yaml" gives
     * "lib.module-template.yaml". The directory part is restored in `invoke`.
     */
    private val newName = Path.of(reference).let { it.nameWithoutExtension + ".module-template." + it.extension }
    /**
     * This is resolved again on each access against the directory of the original file. It is null
     * when that file has no virtual file.
     */
    private val template: Path? get() = element.containingFile.originalFile.virtualFile?.parent?.toNioPath()?.resolve(reference)

    override fun getText(): String = AmperBundle.message("quickfix.rename.template.file", newName)
    override fun getFamilyName(): String = text
    /**
     * The fix is offered only while the referenced file exists on disk.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = template?.exists() == true

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        val template = template ?: return
        // `moveTo` without the overwrite option throws if a file with the new name already exists.
        // In that case the entry is left as it was.
        val renamed = template.moveTo(template.resolveSibling(newName))
        // Both paths are refreshed so the IDE sees the old file gone and the new one present.
        refreshFilesInVfs(template, renamed)
        // The file name's length is cut from the end of the reference, which keeps its directory
        // part. For example, "../templates/lib.yaml" becomes
        // "../templates/lib.module-template.yaml". Only the value of the freshly built `apply`
        // property replaces the entry.
        createProperty(element, "apply", reference.dropLast(template.fileName.toString().length) + newName)?.asProperty?.valueElement?.let(element::replace)
    }
}

/** Generates the keystore the signing properties file describes, with `keytool` of the running JDK. */
class GenerateKeystoreQuickFix(private val element: PsiElement) : IntentionAction {
    override fun getText(): String = familyName
    override fun getFamilyName(): String = AmperBundle.message("generate.keystore.quickfix.title")
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean = element.isValid
    /**
     * The fix starts an external process and waits for it, outside a write action.
     */
    override fun startInWriteAction(): Boolean = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        val moduleFile = element.containingFile.originalFile
        // The signing properties path is resolved against the module's directory. If there is no
        // directory or no signing config, the fix returns without doing anything.
        val propertiesFile = moduleFile.virtualFile?.parent?.toNioPath()?.resolve(moduleFile.getAmperSigningConfig()?.propertiesFile ?: return) ?: return
        val properties = Properties().apply { propertiesFile.inputStream().use(::load) }
        // A missing key reads as an empty string and is passed to `keytool` as it is.
        fun property(key: KeystoreProperty) = properties.getProperty(key.key).orEmpty()
        // Only the first "~" becomes the home directory. A relative result is resolved against the
        // properties file's directory.
        val storeFile = propertiesFile.resolveSibling(property(KeystoreProperty.StoreFile).replaceFirst("~", System.getProperty("user.home")))
        storeFile.parent.createDirectories()
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        // The key alias also serves as the certificate's CN. `inheritIO` sends keytool's output to
        // the IDE process's streams, and `waitFor` blocks until keytool exits.
        ProcessBuilder(keytool, "-genkeypair", "-keystore", storeFile.toString(), "-storepass", property(KeystoreProperty.StorePassword),
            "-alias", property(KeystoreProperty.KeyAlias), "-keypass", property(KeystoreProperty.KeyPassword),
            "-keyalg", "RSA", "-validity", "10000", "-dname", "CN=${property(KeystoreProperty.KeyAlias)}")
            .inheritIO().start().waitFor()
        // The new keystore file is refreshed in the VFS so the IDE sees it.
        refreshFilesInVfs(storeFile)
    }
}
