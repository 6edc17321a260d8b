/*
 * Offers a fix for an Amper template reference that names no existing file. It completes the
 * reference to a full template file name, creates that file next to the module file if it is
 * absent, and opens it. fixTemplateName holds the naming rule, which getText uses to choose the
 * label and invoke uses to edit the reference and pick the path.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.findFileOrNull
import com.intellij.amper.codeInsight.inspections.refreshFilesInVfs
import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.refreshAndFindVirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.startOffset

import kotlin.io.path.createFile
import kotlin.io.path.exists

internal class CreateTemplateFix(unresolvedElement: PsiElement) : LocalQuickFixOnPsiElement(unresolvedElement) {
    override fun getText(): String {
        // The label names the completed reference only when that template file already exists in
        // the module file's directory; otherwise the generic family name is shown.
        val templateName = fixTemplateName(StringUtil.unquoteString(startElement.text), startElement.containingFile)

        return if (startElement.containingFile.virtualFile.parent?.findFileOrNull(templateName) != null) {
            AmperBundle.message("intentions.fix.template.reference", templateName)
        } else {
            familyName
        }
    }

    override fun invoke(project: Project, file: PsiFile, startElement: PsiElement, endElement: PsiElement) {
        // Without a parent directory there is nowhere to put the template, so the fix does
        // nothing.
        val containingDirectory = file.parent ?: return
        val oldReference = StringUtil.unquoteString(startElement.text)
        val newReference = fixTemplateName(oldReference, file)
        if (newReference != oldReference) {
            // The result of fixTemplateName always begins with the old reference, so removePrefix
            // leaves only the suffix to append, after the name and inside any quotes around it.
            file.fileDocument.insertString(startElement.startOffset + startElement.text.indexOf(oldReference) + oldReference.length, newReference.removePrefix(oldReference))
        }

        // The completed name is resolved against the module file's directory, which is the same
        // place getText checks.
        val templateFilePath = containingDirectory.virtualFile.toNioPath().resolve(newReference)
        if (!templateFilePath.exists()) {
            // Creating a file is a project-model side effect, so it is checked first. The new file
            // is then refreshed into the VFS so the lookup below can find it.
            SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)
            refreshFilesInVfs(templateFilePath.createFile())
        }

        templateFilePath.refreshAndFindVirtualFile()?.let {
            FileEditorManager.getInstance(project).openFile(it, true, true)
        }
    }

    /**
     * For a file with extension yaml, "common" becomes "common.module-template.yaml",
     * "common.module-template" gains only ".yaml", and an already complete name comes back
     * unchanged.
     */
    private fun fixTemplateName(reference: String, file: PsiFile): String =
        if (reference.endsWith(".module-template")) {
            "${reference}.${file.virtualFile.extension}"
        } else if (!reference.endsWith(".module-template.${file.virtualFile.extension}")) {
            "$reference.module-template.${file.virtualFile.extension}"
        } else reference

    override fun getFamilyName(): String = AmperBundle.message("intentions.add.template")
}
