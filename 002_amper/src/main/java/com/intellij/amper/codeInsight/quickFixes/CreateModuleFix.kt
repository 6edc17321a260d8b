/*
 * Creates a new module directory next to or below the module file where it is invoked, named after
 * the element text, with a `module` file plus `src` and `test` folders. It reads the source
 * module's `product` entry to pick the target platforms, writes a `lib` product for them, makes a
 * project file if none covers the source module, and registers the new module (and sometimes the
 * source module) in it. The fix is offered as a local quick fix and, through `asIntention`, as an
 * editor intention that runs the same `invoke` on the caret element.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.findProjectFile
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.inspections.doRegisterAmperModule
import com.intellij.amper.codeInsight.inspections.refreshFilesInVfs
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInsight.intention.CommonIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.modcommand.ModCommandAction
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.findOrCreateDirectory
import com.intellij.openapi.util.io.findOrCreateFile
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.openapi.vfs.refreshAndFindVirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.util.PlatformUtils
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

/**
 * Quick fix bound to the element naming a module that does not resolve; that element's unquoted
 * text becomes the new directory name.
 */
class CreateModuleFix(unresolvedElement: PsiElement) :
    LocalQuickFixOnPsiElement(unresolvedElement), CommonIntentionAction {

    override fun getText(): String = familyName

    /**
     * Order matters: files are created on disk, refreshed into the VFS, and only then looked up as
     * PSI, registered and opened.
     */
    override fun invoke(project: Project, file: PsiFile, startElement: PsiElement, endElement: PsiElement) {
        // Picks the JSON-like walker by language, also accepting a leaf token whose parent belongs
        // to that language; any other element gets null, so the helpers below yield null.
        fun PsiElement.walker(): JsonLikePsiWalker? = when {
            this is YAMLPsiElement || ((this is LeafPsiElement) && parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
            this is AmperElement || ((this is LeafPsiElement) && parent is AmperElement) -> AmperJsonLikePsiWalker
            else -> null
        }

        // String literals, and the references of `.amper` (`platforms { jvm }`, `product = jvmApp`).
        fun PsiElement.stringValue(): String? = QuickFixesRegistrar.getReferenceOrStringValue(this)

        // Null when the element is not an object value, for example a plain `product: jvm/app`
        // string.
        fun PsiElement.properties(): List<PropertyWrapper>? =
            walker()?.createValueAdapter(this)?.asObject?.propertyList?.map { PropertyWrapper(it) }

        // Null when the element is not an array value.
        fun PsiElement.elements(): List<PsiElement>? =
            walker()?.createValueAdapter(this)?.asArray?.elements?.map { it.delegate }

        // Refuses to run where project-model side effects are disallowed.
        SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)

        val parentDir = file.parent ?: return
        // A quoted element such as `"shared"` gives the directory name `shared`.
        val newDirName = StringUtil.unquoteString(startElement.text)
        val productProp = file.findTopLevelProperty("product")
        // Accepts both the short form (`product: jvm/app`) and the object form, where the type is
        // read from its `type` property.
        val productType = productProp
            ?.valueElement
            ?.let { it.stringValue() ?: it.properties()?.firstOrNull { it.name == "type" }?.valueElement?.stringValue() }
            ?.let { ProductType.get(it) }
        // Explicit `platforms` win; names that `Platform` does not know are dropped; without a
        // list, the product type's supported platforms are used, and null results when both are
        // absent.
        val targetPlatforms = productProp
            ?.valueElement
            ?.properties()
            ?.firstOrNull { it.name == "platforms" }
            ?.valueElement
            ?.elements()
            ?.mapNotNull { Platform[it.stringValue()] }
            ?: productType?.supportedPlatforms

        // `normalize` lets a name like `../shared` place the module beside the source module's
        // directory instead of inside it.
        val newModuleDir = parentDir.virtualFile.toNioPath().resolve(newDirName).normalize().findOrCreateDirectory()
        // The module file takes the source file's extension, so `.yaml` or `.amper` syntax carries
        // over.
        val module = newModuleDir.resolve("module." + file.virtualFile.extension).createFile()
        if (targetPlatforms != null) {
            // The new module is always a lib, whatever the source module's type; written in the source module's syntax.
            module.writeText(if (file.language !is YAMLLanguage) "product {\n  type = lib\n  platforms { ${targetPlatforms.joinToString(" ") { it.pretty }} }\n}" else """
        product:
          type: lib
          platforms: [${targetPlatforms.joinToString { it.pretty }}]
      """.trimIndent())
        }
        val src = newModuleDir.resolve("src").createDirectory()
        val test = newModuleDir.resolve("test").createDirectory()
        // Makes the new files visible to the VFS before they are looked up below.
        refreshFilesInVfs(module, src, test)
        // Runs before the lookup so that a freshly created project file is found by
        // `findProjectFile`.
        val projectFileCreated = createProjectFileIfNeeded(file, module.normalize())
        module.refreshAndFindVirtualFile()?.let { virtualFile ->
            val childPsiFile = virtualFile.findPsiFile(project)
            childPsiFile?.parent.findProjectFile()?.let { projectFile ->
                val projectFileDir = projectFile.virtualFile.toNioPath().parent
                // The module is registered by its directory path relative to the project file's
                // directory, e.g. `../shared` under `/p` gives `shared`.
                doRegisterAmperModule(projectFile, module.parent.relativeTo(projectFileDir).toString())
                // A newly made project file in a parent directory does not yet list the source
                // module, so it is registered too.
                if (projectFileCreated && file.virtualFile.toNioPath().parent != projectFileDir) {
                    doRegisterAmperModule(projectFile, file.virtualFile.toNioPath().parent.relativeTo(projectFileDir).toString())
                }
            }
            FileEditorManager.getInstance(project).openFile(virtualFile, true, true)

            if (targetPlatforms == null && !PlatformUtils.isFleetBackend()) {
                // The product type is unknown, so start the module file with an empty "product" entry for the user to fill in
                (FileEditorManager.getInstance(project).getSelectedEditor(virtualFile) as? TextEditor)?.let {
                    // Matches the source module's syntax, so the inserted text is `product: ` or
                    // `product = `.
                    val separator = if (file.language is YAMLLanguage) {
                        ": "
                    } else {
                        " = "
                    }
                    it.editor.document.insertString(0,"product$separator ")
                    // Leaves the caret right after the inserted text, ready for the value.
                    it.editor.caretModel.moveToOffset("product$separator ".length)
                }
            }
        }
    }

    // Creates the project file (project.yaml, or project.amper for an Amper-language file) in the source module's
    // directory or in the directory shared with the new module; returns true if it created one. A source module already
    // in or below a project file's directory keeps that project, and nothing is created.
    private fun createProjectFileIfNeeded(file: PsiFile, module: Path) : Boolean {
        // A project file found from the source module's directory upward means nothing is created.
        if (file.parent.findProjectFile() != null) return false
        val sourcePath = file.virtualFile.toNioPath()
        fun Path.projectFile() = resolve("project." + file.virtualFile.extension)
        // Example: source `/a/m/module.yaml` and new module `/a/m/sub` give `/a/m/project.yaml`.
        if (module.parent.startsWith(sourcePath.parent)) {
            refreshFilesInVfs(sourcePath.parent.projectFile().findOrCreateFile())
            return true
        } else if(module.parent.parent == sourcePath.parent.parent) {
            refreshFilesInVfs(sourcePath.parent.parent.projectFile().findOrCreateFile())
            return true
        }
        return false
    }


    /**
     * No preview, because the fix writes new files on disk rather than editing the current file.
     */
    override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY

    override fun getFamilyName(): String = AmperBundle.message("intentions.add.module")

    /**
     * Adapts the fix to an intention, using the element at the caret as both start and end
     * element.
     */
    override fun asIntention(): IntentionAction = object : IntentionAction {
        override fun getText(): String = this@CreateModuleFix.text

        override fun generatePreview(
            project: Project,
            editor: Editor,
            file: PsiFile
        ): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY

        override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean {
            if (editor == null) return false
            if (file == null) return false
            // An offset with no element, such as past the end of the file, hides the intention.
            val element = file.findElementAt(editor.caretModel.offset) ?: return false
            return this@CreateModuleFix.isAvailable(project, file, element, element)
        }

        override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
            if (editor == null) return
            if (file == null) return
            val element = file.findElementAt(editor.caretModel.offset) ?: return
            this@CreateModuleFix.invoke(project, file, element, element)
        }

        // Runs in a write action because `invoke` writes files and edits a document.
        override fun startInWriteAction(): Boolean = true

        override fun getFamilyName(): String = this@CreateModuleFix.familyName
    }

    /**
     * Not offered as a mod command, so callers fall back to the quick fix or intention form.
     */
    override fun asModCommandAction(): ModCommandAction? = null
}
