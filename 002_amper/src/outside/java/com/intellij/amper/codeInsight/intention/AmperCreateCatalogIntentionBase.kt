/*
 * Offers, in Amper module or template files written in YAML or Amper syntax, to create
 * gradle/libs.versions.toml and move the dependency under the caret into it. Both isAvailable and
 * invoke start from the caret leaf and climb to the nearest element that the JSON-like walker sees
 * as a value or property, then read its dependency text. Availability also needs a colon in that
 * text, an enclosing array owned by a property named with the "dependencies" prefix, and no
 * catalog that already has a [libraries] section. invoke runs in a write action, creates the
 * directory and file on disk when missing, refreshes the VFS, then hands off to
 * addDependencyToCatalog.
 */
package com.intellij.amper.codeInsight.intention

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.inspections.addDependencyToCatalog
import com.intellij.amper.codeInsight.inspections.refreshFilesInVfs
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.findProjectFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists

open class AmperCreateCatalogIntentionBase : IntentionAction {
    override fun getFamilyName(): String =
        AmperBundle.message("Amper.intentions.create.catalog.and.extract")

    /**
     * The menu text is the family name, so both labels always match.
     */
    override fun getText(): String =
        familyName

    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
        return when {
            file == null -> false
            !file.isAmperModuleFile && !file.isAmperTemplateFile -> false
            editor == null -> false
            else -> {
                val caretModel = editor.caretModel
                val element = file.findElementAt(caretModel.offset)
                if (element == null) {
                    false
                } else {
                    val parent = element.findMeaningfulParent()
                    if (parent == null) {
                        false
                    } else {
                        val root = getRoot(parent)
                        // Same root-relative path that invoke creates, so a catalog made by this
                        // intention is found here next time.
                        val libsFile = root?.findSubdirectory("gradle")?.findFile("libs.versions.toml")
                        // A plain substring test on the whole file text, so any occurrence of the
                        // header hides the intention.
                        if (libsFile != null && "[libraries]" in libsFile.text) {
                            // In case we already have a version catalog and a library section
                            // do not suggest this
                            return false
                        }
                        val dependencyWithVersion = parent.dependencyText()
                        // Text without a colon, such as a bare property name, never qualifies.
                        if (dependencyWithVersion != null && ':' in dependencyWithVersion) {
                            // Finds the array holding the dependency, then requires the property
                            // owning that array to start with "dependencies". Both "dependencies"
                            // and any longer name with that prefix pass, but "test-dependencies"
                            // does not.
                            val value = parent.psiWalker?.let { parent.arrayDelegate(it) }
                            (value != null) && value.psiWalker?.getParentPropertyAdapter(value)
                                ?.let(::PropertyWrapper)?.name?.startsWith("dependencies") == true
                        } else {
                            false
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the version catalog if it is missing and extracts the dependency under the caret into it.
     * These side effects are allowed here, but not in the availability check.
     */
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        if (file == null) {
            return
        }

        if (editor == null) {
            return
        }

        val caretModel = editor.caretModel
        val element = file.findElementAt(caretModel.offset)
        if (element == null) {
            return
        }

        val parent = element.findMeaningfulParent()
        if (parent == null) {
            return
        }

        // Placed before any disk write, because this call rejects contexts where project-model
        // side effects are not permitted.
        SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)

        val root = getRoot(file) ?: return
        // The directory and file are written through java.nio rather than the VFS, which is why
        // the refresh below is needed before the lookup.
        val gradleDir = root.virtualFile.toNioPath().resolve("gradle")
        if (!gradleDir.exists())
            gradleDir.createDirectories()

        val libsFilePath = gradleDir.resolve("libs.versions.toml")
        if (!libsFilePath.exists())
            libsFilePath.createFile()
        refreshFilesInVfs(arrayOf(libsFilePath))
        val libsVirtualFile = VirtualFileUtil.refreshAndFindVirtualFile(libsFilePath)

        if (libsVirtualFile != null) {
            // Relies on isAvailable having already found dependency text for this element; the
            // colon check is not repeated here.
            val dependency = parent.dependencyText()!!
            // Example: "org.jetbrains.kotlinx:kotlinx-coroutines-core:1.0" becomes
            // "kotlinx-coroutines-core:1.0" after the first colon, then "kotlinx-coroutines-core",
            // then "kotlinx.coroutines.core".
            val depName = dependency.substringAfter(":").substringBefore(":").replace("-", ".")
            addDependencyToCatalog(parent, null, depName)
        }
    }

    /**
     * Running inside a write action lets invoke change PSI and files without taking a write lock
     * itself.
     */
    override fun startInWriteAction(): Boolean = true

    /**
     * Matches either the element itself or a leaf whose parent has the language type. For any
     * other language it yields null, and then every helper below returns null.
     */
    private val PsiElement.psiWalker: JsonLikePsiWalker?
        get() = if (this is YAMLPsiElement || this is LeafPsiElement && parent is YAMLPsiElement) {
            YamlJsonPsiWalker.INSTANCE
        } else if (this is AmperElement || this is LeafPsiElement && parent is AmperElement) {
            AmperJsonLikePsiWalker
        } else null

    /**
     * Returns the element itself or its nearest ancestor that the walker treats as a value or that
     * has a parent property. Returns null when there is no walker or the file root is passed.
     */
    private fun PsiElement.findMeaningfulParent(): PsiElement? {
        val walker = psiWalker ?: return null
        var parent: PsiElement? = this
        while (parent != null) {
            if (walker.createValueAdapter(parent) != null) {
                return parent
            }
            if (walker.getParentPropertyAdapter(parent) != null) {
                return parent
            }
            parent = parent.parent
        }
        return null
    }

    /**
     * In case of a key/value, points to the value, when string, otherwise to the key
     */
    private fun PsiElement.dependencyText(): String? {
        val walker = psiWalker ?: return null
        walker.createValueAdapter(this)?.let {
            // Quotes are removed, so "\"a:b:1\"" yields a:b:1. Non-string values fall through to
            // the property name.
            if (it.isStringLiteral)
                return StringUtil.unquoteString(it.delegate.text)
        }
        return walker.getParentPropertyAdapter(this)?.name
    }

    /**
     * Returns the PSI of the array enclosing this element. It searches ancestors below the parent
     * container first, then checks the container itself. An element that is not a value qualifies
     * only when tied to its property as that property's single value, its name, or the property
     * node itself.
     */
    private fun PsiElement.arrayDelegate(walker: JsonLikePsiWalker): PsiElement? {
        if (walker.createValueAdapter(this) == null) {
            val parentProperty =
                walker.getParentPropertyAdapter(this)?.takeIf {
                    // the element must be the property's only value, its name or the property itself
                    it.values.singleOrNull() == this || it.nameValueAdapter?.delegate == this || it.delegate == this
                }
            if (parentProperty == null) {
                return null
            }
        }

        val container = walker.getParentContainer(this) ?: return null
        // The search starts at the parent, so the element itself is never taken as the array.
        var current = parent
        while (current != null && current != container) {
            val array = walker.createValueAdapter(current)?.asArray
            if (array != null) {
                return array.delegate
            }
            current = current.parent
        }
        return walker.createValueAdapter(container)?.asArray?.delegate
    }

    /**
     * Prefers the directory holding the project file, then a directory with a settings.gradle file
     * found upward, then the file's own directory.
     */
    private fun getRoot(element: PsiElement): PsiDirectory? =
        element.containingFile.originalFile.parent?.findProjectFile()?.parent
            ?: (findGradleSettings(element.containingFile.originalFile.parent)?.parent ?: element.containingFile.originalFile.parent)

    /**
     * Matches any name starting with "settings.gradle", so the .kts variant is found too. Returns
     * null once the search climbs past the top directory.
     */
    private fun findGradleSettings(directory: PsiDirectory?): PsiFile? {
        if (directory == null) return null

        return directory.files.firstOrNull {
            it.name.startsWith("settings.gradle")
        } ?: findGradleSettings(directory.parent)
    }
}
