/*
 * Moves Amper module settings and dependencies into a template file, then removes them from the
 * module. Callers copy first: setValuesInFile or setValueInFile builds each property's path of
 * names, takes a copy of its value (cut down to one array item when the caret is in one) and
 * either creates that path in the template or merges into what is there with mergeExistingValues.
 * Only after that does deleteFromOriginalFile remove the originals and prune parents left empty.
 * findApplicableParentProperty and findContainingArrayItem decide what is moved, and
 * AmperMoveToTemplateIntention runs the whole sequence in one write action.
 */
package com.intellij.amper.codeInsight.intention

import com.intellij.amper.AmperBundle
import com.intellij.amper.TEMPLATE_FILE_SUFFIX
import com.intellij.amper.codeInsight.arrayElements
import com.intellij.amper.codeInsight.asProperty
import com.intellij.amper.codeInsight.createEol
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.getNestedPropertyValue
import com.intellij.amper.codeInsight.isDependency
import com.intellij.amper.codeInsight.objectProperties
import com.intellij.amper.codeInsight.parentArray
import com.intellij.amper.codeInsight.parentProperty
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.amper.codeInsight.setNestedProperty
import com.intellij.amper.codeInsight.stringValue
import com.intellij.amper.codeInsight.intention.templates.addTemplateToModule
import com.intellij.amper.codeInsight.intention.templates.collectMovableElementsUnderCarets
import com.intellij.amper.codeInsight.intention.templates.commitAndReformat
import com.intellij.amper.codeInsight.intention.templates.getPresentationForMovingElement
import com.intellij.amper.codeInsight.intention.templates.mergeIntoFile
import com.intellij.amper.codeInsight.topLevelValues
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.lang.AmperContextualStatement
import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.project.AmperProjectManager
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.lang.Language
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.nextLeaf
import com.intellij.psi.util.parents
import com.intellij.psi.util.siblings
import com.intellij.psi.util.startOffset
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import org.jetbrains.yaml.YAMLLanguage

/**
 * For these property names findContainingArrayItem returns null, so a caret on one item of
 * freeCompilerArgs or linkerOpts moves and deletes the whole array, never a single item.
 */
val orderDependentCollections = setOf("freeCompilerArgs", "linkerOpts")

/**
 * Removes only the array item holding the element when there is one, otherwise the whole property
 * together with any parents it leaves empty.
 */
internal fun deleteFromOriginalFile(element: PsiElement) {
    val prop = findApplicableParentProperty(element) ?: return
    val containingArrayItem = findContainingArrayItem(prop, element)
    if (containingArrayItem != null) {
        val arrayItemsCount = prop.valueElement?.arrayElements?.size ?: -1 // The amount of items to know if the property itself should be deleted later

        deleteWs(containingArrayItem)
        // An item that is not a direct child of the value sits inside a wrapper, such as a YAML
        // sequence entry, and the wrapper is deleted so no bare marker stays behind.
        val el = if (containingArrayItem.parent == prop.valueElement) containingArrayItem else containingArrayItem.parent
        el.delete()

        // The count was taken before the deletion, so 1 means the array is now empty; a value with
        // no array gives -1 and never matches.
        if (arrayItemsCount == 1) {
            deleteWithEmptyParents(prop)  // If the array becomes empty after the deletion of the item, delete the whole array
        }
    } else {
        deleteWithEmptyParents(prop)
    }
}

/**
 * Climbs while the enclosing object holds only this property and is itself a property's value. For
 * settings: kotlin: x: 1, deleting x climbs to kotlin and then settings, and stops at the
 * top-level object because that has no property above it.
 */
private fun deleteWithEmptyParents(prop: PropertyWrapper) {
    var elementToDelete: PsiElement = prop.ownElement
    var parent = prop.ownElement.parent

    while (parent != null && parent.objectProperties.orEmpty().size == 1 && parent.parent?.asProperty != null) {
        elementToDelete = parent.parent
        parent = elementToDelete.parent
    }
    // A property under context names goes with its statement, so no context name is left alone.
    if (parent is AmperContextualStatement) elementToDelete = parent
    // The trailing line break is removed first so no blank line remains where the element was.
    deleteWs(elementToDelete)
    elementToDelete.delete()
}

internal fun setValuesInFile(
    targetPsiFile: PsiFile?,
    elementUnderCaret: PsiElement,
    targetVirtualFile: VirtualFile?,
    updater: ModPsiUpdater?,
    selectionRange: TextRange
): Collection<PsiElement> {
    // skip blank elements at the edges of the selection
    var selectionStart = elementUnderCaret.containingFile.findElementAt(selectionRange.startOffset)
    // Moves right past blank siblings; it stops at the last sibling even if that one is blank.
    while (selectionStart != null && selectionStart.text?.isBlank() == true && selectionStart.nextSibling != null) {
        selectionStart = selectionStart.nextSibling
    }
    // endOffset is exclusive, so endOffset - 1 finds the last character inside the selection, not
    // the element after it.
    var selectionEnd = elementUnderCaret.containingFile.findElementAt(selectionRange.endOffset - 1)
    while (selectionEnd != null && selectionEnd.text?.isBlank() == true && selectionEnd.prevSibling != null) {
        selectionEnd = selectionEnd.prevSibling
    }
    val selectionRangeAdjusted = TextRange(selectionStart?.startOffset ?: selectionRange.startOffset,
                                           selectionEnd?.endOffset ?: selectionRange.endOffset)
    val processedElements = LinkedHashSet<PsiElement>()
    // A target with zero or several top-level values gets nothing and the result is empty.
    targetPsiFile?.topLevelValues?.singleOrNull()?.let { templateFileRoot ->
        val writableRoot = updater?.getWritable(templateFileRoot) ?: templateFileRoot
        val parentProp = findApplicableParentProperty(elementUnderCaret) ?: return emptyList()
        val arrayItem = findContainingArrayItem(parentProp, elementUnderCaret)
        // Inside an array the anchor is the value child that contains the item, so the walk below
        // visits the array entries; otherwise it visits the sibling properties.
        val anchor = if (arrayItem != null) parentProp.valueElement?.children?.firstOrNull { it.textRange.contains(arrayItem.textRange) }
                             ?: parentProp.ownElement
        else parentProp.ownElement
        // visit the siblings in document order to keep the original property order in the template
        (anchor.siblings(forward = false, withSelf = true).toList().reversed() +
                anchor.siblings(forward = true, withSelf = false)).forEach { element ->
            if (element is PsiWhiteSpace || element is PsiComment || element.text.isBlank() || !selectionRangeAdjusted.intersects(element.textRange)) return@forEach
            // Each element that survives the filter is recorded after it is written; the
            // LinkedHashSet keeps document order for the caller.
            setValueInFile(writableRoot, element, targetVirtualFile).also { processedElements.add(element) }
        }
        return processedElements
    }
    return emptyList()
}

fun setValueInFile(
    targetFileRoot: PsiElement,
    element: PsiElement,
    targetVirtualFile: VirtualFile?,
) {
    val prop = findApplicableParentProperty(element) ?: return
    // The ancestor names run from the property upward, so reversing gives the outermost first, for
    // example settings, kotlin, freeCompilerArgs.
    val parentNames = prop.ownElement.parents(true).mapNotNull { it.asProperty?.name }.toList().reversed()

    val containingArrayItem = findContainingArrayItem(prop, element)

    val existingPropertyValue = targetFileRoot.getNestedPropertyValue(parentNames)
    // A copy is edited so the source stays whole until deleteFromOriginalFile runs; the property
    // is expected to have a value here.
    val newElement = prop.valueElement!!.copy()
    hackYamlIndents(newElement)
    newElement.arrayElements?.let { elements ->
        containingArrayItem?.let {
            // Items are compared by text, so every item with the same text as the containing one
            // is kept.
            elements.forEach { el ->
                if (el.text != it.text) {
                    deleteWs(el)
                    if (el.parent == newElement) {
                        el.delete()
                    } else {
                        el.parent?.delete()
                    }
                } else {
                    if (prop.name.orEmpty().startsWith("dependencies")) {
                        // The path is rebuilt from the template's directory. A reference to
                        // /p/lib/module.yaml seen from a template in /p/tpl gives ../lib, which is
                        // kept; from a template in /p it gives lib, which becomes ./lib.
                        val resolvedFile = it.references.lastOrNull()?.resolve()
                        if (resolvedFile is PsiFile && targetVirtualFile != null) {
                            val newPath =
                                resolvedFile.virtualFile.toNioPath().relativeTo(targetVirtualFile.parent!!.toNioPath()).parent.toString()
                            el.replaceWithDependency(if (!newPath.startsWith('.')) "./$newPath" else newPath)
                        }
                    }
                }
            }
        }
    }

    // An existing value at the same path is merged into; otherwise the path is created.
    if (existingPropertyValue != null) {
        mergeExistingValues(newElement, existingPropertyValue, element.project, element.language)
    } else {
        // create the property path with a placeholder value, then replace the placeholder with the copied value
        targetFileRoot.setNestedProperty(parentNames, "a").replace(newElement)
    }
}

/**
 * Array items of incomingValue are appended after the last item of elementToInsertTo, each
 * preceded by a line break. Object properties with the same name and values on both sides are
 * merged recursively, and the rest are inserted before the first property.
 */
private fun mergeExistingValues(incomingValue: PsiElement, elementToInsertTo: PsiElement, project: Project, language: Language) {
    // The anchor is looked up again for each incoming item, so items are appended one after
    // another and keep their incoming order.
    incomingValue.arrayElements?.forEach { incomingItem ->
        val anchor = elementToInsertTo.arrayElements?.lastOrNull()
        if (anchor?.parent == elementToInsertTo) {
            val eol = elementToInsertTo.addAfter(createEol(project, language is AmperLanguage), anchor)
            elementToInsertTo.addAfter(incomingItem, eol)
        } else {
            val lastArrayElement = anchor?.parent?.let {
                elementToInsertTo.addAfter(createEol(project, language is AmperLanguage), it)
            }
            // Wrapped items are copied together with their wrapper, placed after a line break that
            // follows the target's last wrapper.
            elementToInsertTo.addAfter(incomingItem.parent, lastArrayElement)
        }
    }

    // The target's properties are read again each time because earlier insertions change them.
    incomingValue.objectProperties?.forEach { incomingProp ->
        val targetProps = elementToInsertTo.objectProperties
        val correspondingProp = targetProps?.firstOrNull { it.name == incomingProp.name }
        // When both sides have a value the merge recurses, so nested objects and arrays are
        // combined rather than replaced.
        if (correspondingProp?.valueElement != null) {
            if (incomingProp.valueElement != null) {
                mergeExistingValues(
                    incomingProp.valueElement!!,
                    correspondingProp.valueElement!!,
                    project,
                    language,
                )
            }
        } else {
            // A same-named property without a value is replaced by the incoming one. The anchor is
            // taken after the deletion, so it is never the deleted property.
            correspondingProp?.ownElement?.delete()
            val anchor = elementToInsertTo.objectProperties?.firstOrNull()?.ownElement
            val eol = anchor?.let { elementToInsertTo.addBefore(createEol(project, language is AmperLanguage), anchor) }

            elementToInsertTo.addBefore(incomingProp.ownElement, eol)
        }

    }
}

/**
 * Walks up from the element itself and takes the first parent property that does not sit directly
 * in an array and whose grandparent is not a dependency, so a property inside a dependency entry
 * gives way to an outer one.
 */
fun findApplicableParentProperty(element: PsiElement): PropertyWrapper? =
    element.parents(withSelf = true).firstNotNullOfOrNull { el ->
        el.parentProperty?.takeIf { prop ->
            prop.ownElement.parentArray == null && prop.ownElement.parent?.parent?.isDependency() != true
        }
    }

fun findContainingArrayItem(
    prop: PropertyWrapper,
    element: PsiElement
): PsiElement? {
    // Exactly one item has to match; when there is none, or more than one, the result is null. An
    // item matches by its own range or, when wrapped, by its wrapper's range, so a caret on a YAML
    // dash still finds the item.
    val arrayItem = prop.valueElement
        ?.arrayElements
        ?.singleOrNull {
            it.textRange.contains(element.textRange) || (it.parent != prop.valueElement && it.parent?.textRange?.contains(element.textRange) == true)
        }
    return if (prop.name in orderDependentCollections) null else arrayItem
}

private fun hackYamlIndents(newElement: PsiElement?) {
    if (newElement == null || newElement.language !is YAMLLanguage) return
    // Only YAML sequence entries that are direct children of the copied value are touched.
    newElement.arrayElements?.forEach {
        if (it.parent?.parent == newElement) {
            // it's like: '- elem1'
            it.parent.prevSibling?.let { prevSibling ->
                if (!prevSibling.text.contains('\n') && prevSibling.text.isBlank()) {
                    // whitespace without eol => can be safely removed
                    prevSibling.delete()
                }
            }
        }
    }
}

/**
 * Deletes the leaf right after the element only when it is a leaf that contains a line break;
 * other whitespace is left.
 */
private fun deleteWs(element: PsiElement?) {
    val whitespaceEl = element?.nextLeaf()
    if (whitespaceEl is LeafPsiElement && whitespaceEl.text.contains("\n")) {
        whitespaceEl.delete()
    }
}

fun canExtractToTemplate(element: PsiElement): Boolean {
    // skip leading blank siblings
    var lastOrSelf = element
    // Leading blank siblings are skipped, as at the start of a selection in setValuesInFile.
    while (lastOrSelf.text.isBlank() && lastOrSelf.nextSibling != null) {
        lastOrSelf = lastOrSelf.nextSibling
    }
    // The element must be in a module file, inside the value of a top-level property whose name
    // starts with settings or dependencies, and have an applicable parent property.
    return lastOrSelf.containingFile?.let { psiFile ->
        psiFile.isAmperModuleFile() &&
                psiFile.topLevelValues.mapNotNull {
                    it.objectProperties
                }.flatten().any {
                    (it.name.orEmpty().startsWith("settings") || it.name.orEmpty().startsWith("dependencies")) &&
                            it.valueElement?.textRange?.contains(lastOrSelf.textRange) == true
                } &&
                findApplicableParentProperty(lastOrSelf) != null
    } == true
}

/**
 * Moves the settings or dependencies at the caret to a template: one of the project's templates, or a new one named in
 * the dialog. Relative paths are rewritten for the template's directory, emptied parents go, and the module applies the
 * template.
 */
class AmperMoveToTemplateIntention : IntentionAction {
    override fun getText(): String = familyName
    override fun getFamilyName(): String = AmperBundle.message("intentions.move.to.template")

    /** The template is asked for first; the edits then run in a write action of their own. */
    override fun startInWriteAction(): Boolean = false

    /**
     * Offered only when there is an editor and at least one movable element under the carets.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
        editor != null && file != null && collectMovableElementsUnderCarets(file, editor, false).isNotEmpty()

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        val elements = collectMovableElementsUnderCarets(file!!, editor!!, false)
        // Nothing happens when the project root cannot be found in the local file system.
        val root = LocalFileSystem.getInstance().findFileByNioFile(AmperProjectManager.getInstance(project).projectRoot) ?: return
        val templates = buildList {
            // Every template file under the root is listed by its relative path; returning false
            // for names that start with a dot keeps the visitor out of those directories.
            VfsUtilCore.visitChildrenRecursively(root, object : VirtualFileVisitor<Unit>() {
                override fun visitFile(file: VirtualFile): Boolean {
                    if (file.isAmperTemplateFile()) add(VfsUtilCore.getRelativePath(file, root)!!)
                    return !file.name.startsWith(".")
                }
            })
        }
        // The first template found is the default, or common plus the template suffix when there
        // is none; cancelling stops before any edit.
        val name = Messages.showEditableChooseDialog(AmperBundle.message("intentions.move.to.template.choose"),
            elements.joinToString { getPresentationForMovingElement(it) }, null, templates.toTypedArray(),
            templates.firstOrNull() ?: "common$TEMPLATE_FILE_SUFFIX") ?: return
        // The suffix is added when missing, and normalize resolves segments such as .. before the
        // path is compared with apply entries below.
        val path = root.toNioPath().resolve(if (name.endsWith(TEMPLATE_FILE_SUFFIX)) name else name + TEMPLATE_FILE_SUFFIX).normalize()
        runWriteAction {
            val dir = VfsUtil.createDirectories(path.parent.toString())!!
            // The template file is reused if present, otherwise it is created in the directory
            // made above.
            val template = dir.findChild(path.name)?.findPsiFile(project) ?: PsiManager.getInstance(project).findDirectory(dir)!!.createFile(path.name)
            // All elements are merged before any is deleted, so every copy is taken from the
            // unchanged module file.
            elements.forEach { mergeIntoFile(it, template, overrideScalars = true) }
            // A contextual statement is passed on as its object element.
            elements.forEach { deleteFromOriginalFile((it as? AmperContextualStatement)?.objectElement ?: it) }
            val moduleDir = file.virtualFile.parent!!.toNioPath()
            val apply = file.findTopLevelProperty("apply")?.valueElement?.arrayElements.orEmpty()
            // Each apply entry is resolved against the module directory and normalized, so an
            // entry that names the same file through .. counts as present and no second entry is
            // added.
            if (apply.none { item -> item.stringValue?.let { moduleDir.resolve(it).normalize() } == path }) addTemplateToModule(file, dir, path.name)
            // Both the module and the template are committed and reformatted after the edits.
            commitAndReformat(file)
            commitAndReformat(template)
        }
    }
}
