/*
 * Offers to create the sibling folders "src@<platform>" and "test@<platform>" next to an Amper
 * file when the caret is on an item of a "platforms" array and either folder is missing.
 * isAvailable finds that item and stores the platform and which folders exist in fields. It
 * returns true only if at least one folder is missing. getText reads those fields, so it must
 * follow a passing isAvailable. invoke repeats the check and then creates each missing folder.
 */
package com.intellij.amper.codeInsight.intention

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.parentArray
import com.intellij.amper.codeInsight.parentProperty
import com.intellij.amper.codeInsight.inspections.refreshFilesInVfs
import com.intellij.amper.codeInsight.stringValue
import com.intellij.amper.isAmperFile
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.psi.PsiFile
import kotlin.properties.Delegates

open class AmperCreateSourceFolderIntentionBase : IntentionAction {

    /**
     * Only isAvailable sets this and the two flags, so reading any of them before it has got that
     * far throws.
     */
    private lateinit var targetPlatform: String
    private var hasSourceFolder by Delegates.notNull<Boolean>()
    private var hasTestsFolder by Delegates.notNull<Boolean>()

    override fun getFamilyName() = AmperBundle.message("intentions.create.source.folder.name")

    /**
     * Example: with src@jvm present and test@jvm absent, the first two branches fail and the
     * test-folder message is shown with 'jvm'.
     */
    override fun getText() = AmperBundle.message(when {
        !hasSourceFolder && !hasTestsFolder -> "intentions.create.source.and.test.folder"
        !hasSourceFolder -> "intentions.create.source.folder"
        else -> "intentions.create.test.folder"
    }, "'$targetPlatform'")

    override fun startInWriteAction(): Boolean = true

    override fun generatePreview(
        project: Project,
        editor: Editor,
        file: PsiFile
    ): IntentionPreviewInfo {
        return IntentionPreviewInfo.EMPTY
    }

    override fun isAvailable(
        project: Project,
        editor: Editor?,
        file: PsiFile?
    ): Boolean {
        editor ?: return false
        file ?: return false
        if (!file.isAmperFile()) return false
        val anchor = file.findElementAt(editor.caretModel.offset) ?: return false
        // Walks up from the caret's leaf to the nearest ancestor whose parentArray is set,
        // stopping at the file; a leaf that is the file itself gives no item.
        val arrayItem = if (anchor is PsiFile) null else generateSequence(anchor.parent) { if (it is PsiFile) null else it.parent }
            .firstOrNull { ancestor -> ancestor.parentArray != null }
        arrayItem ?: return false
        val propertyName = arrayItem.parentArray?.parentProperty?.name
        if (propertyName != "platforms") return false

        // Uses the item's string value when it has one, otherwise its raw text.
        targetPlatform = arrayItem.stringValue ?: arrayItem.text
        hasSourceFolder = file.parent?.findSubdirectory("src@$targetPlatform") != null
        hasTestsFolder = file.parent?.findSubdirectory("test@$targetPlatform") != null
        // When both folders already exist there is nothing to create.
        return (!hasSourceFolder || !hasTestsFolder)
    }

    override fun invoke(
        project: Project,
        editor: Editor?,
        file: PsiFile?
    ) {
        SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)
        // The shared instance may have been checked for another file since, so the platform and
        // flags are taken again for this file and caret.
        if (!isAvailable(project, editor, file)) return
        // Each folder is made on disk and then refreshed so the virtual file system sees it.
        if (!hasSourceFolder) {
            val parent = file!!.parent!!.virtualFile.toNioPath()
            refreshFilesInVfs(NioPathUtil.findOrCreateDirectory(parent, "src@$targetPlatform"))
        }
        if (!hasTestsFolder) {
            val parent = file!!.parent!!.virtualFile.toNioPath()
            refreshFilesInVfs(NioPathUtil.findOrCreateDirectory(parent, "test@$targetPlatform"))
        }
    }
}
