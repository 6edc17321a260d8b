// The start, references: resolves the references at an offset, renames an element with its references and prints an
// element's descriptions, through the registered extensions, as the host's editor does.
package com.intellij.amper.example

import com.intellij.codeInsight.highlighting.HighlightUsagesDescriptionLocation
import com.intellij.codeInspection.LocalQuickFixProvider
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.ElementDescriptionProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.createSmartPointer
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.referencesAt
import com.intellij.psi.search.UseScopeEnlarger
import com.intellij.refactoring.rename.RenameInputValidator
import com.intellij.refactoring.util.RefactoringDescriptionLocation
import com.intellij.usageView.UsageViewLongNameLocation
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.usageView.UsageViewTypeLocation
import com.intellij.util.ProcessingContext
import java.nio.file.Files
import java.nio.file.Path

private val renameValidators = ExtensionPointName<RenameInputValidator>("com.intellij.renameInputValidator")
private val useScopeEnlargers = ExtensionPointName<UseScopeEnlarger>("com.intellij.useScopeEnlarger")
private val descriptionProviders = ExtensionPointName<ElementDescriptionProvider>("com.intellij.elementDescriptionProvider")

/** The element at [offset] and those above it, up to the file. */
private fun PsiFile.elementsAt(offset: Int): Sequence<PsiElement> = generateSequence(findElementAt(offset)) { it.parent }.takeWhile { it !is PsiFile }

/** Prints where each reference at [offset] of [file] leads: `file:line: text` of its target, or the fixes it offers. */
fun resolve(file: Path, offset: Int): Int = withFile(file) { project, psiFile ->
    val references = psiFile.referencesAt(offset)
    if (references.isEmpty()) println("No reference at offset $offset")
    for (reference in references) {
        val target = reference.resolve()
        println("${reference.canonicalText} -> ${target?.let { location(project, it) } ?: "nothing"}")
        if (target == null) (reference as? LocalQuickFixProvider)?.getQuickFixes()?.forEach { println("    fix: ${it.name}") }
    }
    0
} ?: 1

/**
 * Checks [newName] for the element at [offset] of [file] (a directory: the directory), or the name of the one its
 * reference there leads to, with the registered rename validators, and prints the files where the registered use-scope
 * enlargers have its usages searched besides. A valid name is then given to the element and its references.
 */
fun rename(file: Path, offset: Int, newName: String): Int = withItem(file) { project, item ->
    val psiFile = item as? PsiFile
    val target = psiFile?.findReferenceAt(offset)?.resolve()
    val elements = (psiFile?.elementsAt(offset) ?: sequenceOf(item)) + target?.let { it.containingFile.elementsAt(it.textRange.startOffset) }.orEmpty()
    val found = elements.flatMap { e -> renameValidators.extensionList.map { e to it } }.firstOrNull { (e, validator) -> validator.getPattern().accepts(e) }
    // a directory takes any name no validator refuses
    val element = found?.first ?: item.takeIf { it is PsiDirectory } ?: return@withItem 1.also { println("No rename validator at offset $offset") }
    val valid = found?.second?.isInputValid(newName, element, ProcessingContext()) ?: true
    println("'$newName' is ${if (valid) "a valid" else "not a valid"} new name for '${(element as? PsiDirectory)?.name ?: element.text}'")
    val scopes = useScopeEnlargers.extensionList.mapNotNull { it.getAdditionalUseScope(element) }
    val root = LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!
    val all = projectFiles(root).toList()
    val enlarged = all.filter { f -> scopes.any { it.contains(f) } }
    if (enlarged.isNotEmpty()) println("Usages are also searched in: ${enlarged.joinToString { it.path.removePrefix(root.path + "/") }}")
    // the use scope: a directory's is the project, an element's its file and what the enlargers add
    val useScope = if (element is PsiDirectory) all else (enlarged + element.containingFile.virtualFile).distinct()
    if (valid) renameWithReferences(project, element, newName, useScope, root)
    0
} ?: 1

/**
 * Renames [element] as the host's rename does: the references to it (or to the declaration it is the name of) in [files]
 * get the new name, a file reference the new path from its own file; then the element is renamed, all is saved and the
 * changed files are printed.
 */
private fun renameWithReferences(project: Project, element: PsiElement, newName: String, files: List<VirtualFile>, root: VirtualFile) {
    val declarations = generateSequence(element) { e -> e.parent?.takeIf { it !is PsiFileSystemItem && it.textRange.startOffset == e.textRange.startOffset } }.toList()
    val references = files.mapNotNull(PsiManager.getInstance(project)::findFile).flatMap { SyntaxTraverser.psiTraverser(it).postOrderDfsTraversal() }
        .flatMap { it.references.asList() }.filter { reference -> declarations.any(reference::isReferenceTo) }
        .sortedByDescending { it.element.textRange.startOffset + it.rangeInElement.startOffset }.toList()
    val changed = (references.map { it.element.containingFile.virtualFile } + listOfNotNull(element.containingFile?.virtualFile)).distinct().sortedBy { it.path }
    val newPath = (element as? PsiDirectory)?.virtualFile?.toNioPath()?.resolveSibling(newName)
    // each found again after the edits of the file its reference is in
    for ((pointer, range, type) in references.map { Triple(it.element.createSmartPointer(), it.rangeInElement, it.javaClass) }) {
        val reference = pointer.element?.references?.firstOrNull { it.javaClass == type && it.rangeInElement == range } ?: continue
        if (reference is FileReference) reference.rename(reference.element.containingFile.virtualFile.parent!!.toNioPath().relativize(newPath!!).toString())
        else reference.handleElementRename(newName)
    }
    FileDocumentManager.getInstance().saveAllDocuments()
    if (newPath != null) Files.move((element as PsiDirectory).virtualFile.toNioPath(), newPath)
    else PsiDocumentManager.getInstance(project).getDocument(element.containingFile)!!.replaceString(element.textRange.startOffset, element.textRange.endOffset, newName)
    FileDocumentManager.getInstance().saveAllDocuments()
    if (newPath != null) println("--- ${location(project, element)} (renamed to $newName/)")
    for (file in changed) println("--- ${file.path.removePrefix(root.path + "/")} (changed)\n${VfsUtilCore.loadText(file).trimEnd()}")
}

/** Prints the registered descriptions of the first element at [offset] of [file] that has one. */
fun describe(file: Path, offset: Int): Int = withFile(file) { _, psiFile ->
    val locations = listOf(UsageViewTypeLocation, UsageViewShortNameLocation, UsageViewLongNameLocation, HighlightUsagesDescriptionLocation, RefactoringDescriptionLocation)
    val descriptions = psiFile.elementsAt(offset).map { element ->
        locations.mapNotNull { location -> descriptionProviders.extensionList.firstNotNullOfOrNull { it.getElementDescription(element, location) }?.let { location to it } }
    }.firstOrNull { it.isNotEmpty() }
    if (descriptions == null) println("No description at offset $offset")
    descriptions?.forEach { (location, text) -> println("${location.javaClass.simpleName}: $text") }
    0
} ?: 1

private fun projectFiles(dir: VirtualFile): Sequence<VirtualFile> =
    dir.children.asSequence().filter { !it.name.startsWith(".") }.flatMap { if (it.isDirectory) projectFiles(it) else sequenceOf(it) }

/** `path:line: text` of [element] (path relative to the project, the first line of its text). */
internal fun location(project: Project, element: PsiElement): String {
    val file = element as? PsiDirectory ?: element.containingFile
    val path = (file.virtualFile?.path ?: file.name).removePrefix(project.basePath + "/")
    if (element is PsiDirectory) return "$path/"
    val line = element.containingFile.text.take(element.textRange.startOffset).count { it == '\n' } + 1
    return "$path:$line: ${element.text.lineSequence().first()}"
}
