/*
 * Supports moving parts of Amper module files, whether YAML or the Amper language, into templates.
 * It finds the PSI elements to move from carets or a selection and builds menu titles for them. It
 * computes each element's key path from the root and rewrites relative paths and dependencies for
 * the target file's directory before merging into YAML. It also adds and removes entries in a
 * module's `apply` list, and commits and reformats edited files. Both languages share one flow by
 * going through a `JsonLikePsiWalker` and `PropertyWrapper` chosen per element, and by dispatching
 * movability checks on the containing file type.
 */
package com.intellij.amper.codeInsight.intention.templates

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.addNestedListItem
import com.intellij.amper.codeInsight.createProperty
import com.intellij.amper.codeInsight.deleteSourceElement
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.isDependency
import com.intellij.amper.codeInsight.replaceWithDependency
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.lang.AmperContextBlock
import com.intellij.amper.lang.AmperContextualStatement
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperElementTypes
import com.intellij.amper.lang.AmperFile
import com.intellij.amper.lang.AmperInvocationExpression
import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.lang.AmperLiteral
import com.intellij.amper.lang.AmperProperty
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.lang.impl.getContextNames
import com.intellij.amper.lang.impl.getName
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.parents
import com.intellij.psi.util.siblings
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import java.nio.file.Path
import kotlin.io.path.relativeTo
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.YAMLTokenTypes
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLSequenceItem
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

/**
 * Properties whose value array is order-dependent (e.g., compiler arguments).
 * Merging template content into these lists can change the resolved order.
 */
private val orderDependentCollections = setOf("freeCompilerArgs", "linkerOpts")

/** Property names that hold file-system paths (must be updated when merging). */
internal val knownPathProperties = setOf("reportFile", "reportDir", "propertiesFile", "file", "path")

/**
 * False for blank YAML elements and for comma tokens of either language. Callers skip such
 * separators when walking siblings, and reject a caret that sits on one.
 */
internal fun isSemanticElement(element: PsiElement): Boolean =
    element.elementType !in YAMLElementTypes.BLANK_ELEMENTS &&
            element.elementType != YAMLTokenTypes.COMMA &&
            element.elementType != AmperElementTypes.COMMA

/**
 * The first entry is the nearest movable element at or above startElement. It is followed by every
 * further movable ancestor, innermost first. Empty when nothing up to the file is movable.
 */
internal fun collectMoveableParts(startElement: PsiElement, canExtractWholeFile: Boolean): List<PsiElement> {
    val firstMovablePart = findFirstMovableParent(startElement, canExtractWholeFile) ?: return listOf()
    return listOf(firstMovablePart) +
            buildList {
                for (element in firstMovablePart.parents(false)) {
                    when {
                        // Outer ancestors are checked with allowSingleItemContainer = false, while
                        // the first part uses the default true. The flag only reaches the YAML
                        // check.
                        canMoveElement(element, canExtractWholeFile, false) -> add(element)
                    }
                }
            }
}

/**
 * Dispatches on the containing file, so elements of any other language are never movable.
 */
private fun canMoveElement(
    element: PsiElement,
    canExtractWholeFile: Boolean,
    allowSingleItemContainer: Boolean = true,
): Boolean = when (element.containingFile) {
    is YAMLFile -> canMoveYAMLElement(element, canExtractWholeFile, allowSingleItemContainer)
    is AmperFile -> canMoveAmperElement(element)
    else -> false
}

/**
 * A leaf token counts as belonging to the language of its parent. A null result makes every caller
 * here give up quietly.
 */
private fun psiWalker(element: PsiElement): JsonLikePsiWalker? =
    when {
        element is YAMLPsiElement ||
                (element is LeafPsiElement && element.parent is YAMLPsiElement) ->
            YamlJsonPsiWalker.INSTANCE
        element is AmperElement ||
                (element is LeafPsiElement && element.parent is AmperElement) ->
            AmperJsonLikePsiWalker
        else -> null
    }

/**
 * Wraps the property adapter that encloses [element], or returns `null` if there is none.
 */
private fun parentPropertyWrapper(element: PsiElement): PropertyWrapper? =
    psiWalker(element)?.getParentPropertyAdapter(element)?.let { PropertyWrapper(it) }

/**
 * Wraps a context menu title with a hint about list reordering, when applicable.
 */
internal fun withChangeListOrderHint(text: String, element: PsiElement): String {
    // The element's parent is checked, so a list item asks about the property owning the list: an
    // item under freeCompilerArgs gets the hint.
    val parent = element.parent
    val name = parentPropertyWrapper(parent)?.name
    val canChangeListOrder = name != null && name in orderDependentCollections
    return if (canChangeListOrder) {
        AmperBundle.message("intentions.move.can.change.list.order.hint", text)
    } else {
        text
    }
}

/**
 * Adds a template file reference to a module's `apply:` list.
 */
internal fun addTemplateToModule(module: PsiFile, templateDirectory: VirtualFile, templateName: String) {
    // Returns without change when either location has no local file-system path. originalFile lets
    // a PSI copy still resolve to its real directory.
    val moduleDirPath = module.originalFile.parent?.virtualFile?.toNioPathOrNull() ?: return
    val templateFilePath = templateDirectory.toNioPathOrNull()?.resolve(templateName) ?: return
    // Path from the module's directory to the template. For example, module dir /p/app, template
    // dir /p/templates and name "t.yaml" give "../templates/t.yaml". originalFile is used so that
    // a PSI copy still resolves to a real location. Joining with "/" keeps the separator the same on every OS.
    val pathToTemplate = moduleDirPath.relativize(templateFilePath).joinToString("/")
    // The entry is appended under the key "apply" of the file's first root.
    val root = psiWalker(module)?.getRoots(module)?.firstOrNull() ?: return
    addNestedListItem(root, listOf("apply"), pathToTemplate, addNewlineBefore = false)
}

/**
 * Path rewriting happens on a copy of the whole source file, so the source PSI is left untouched.
 * targetPath, when given, replaces the target file's own location.
 */
internal fun mergeIntoFile(
    element: PsiElement,
    targetFile: PsiFile,
    overrideScalars: Boolean,
    targetPath: Path? = null,
) {
    val sourcePath = element.containingFile.originalFile.virtualFile?.toNioPathOrNull()
    val targetPath = targetPath ?: targetFile.originalFile.virtualFile?.toNioPathOrNull()
    val copyOfTheWholeFile = element.containingFile.copy() as PsiFile
    // The copy has the same tree, so this finds the counterpart of element.
    val elementPreparedForCopy = PsiTreeUtil.findSameElementInCopy(element, copyOfTheWholeFile)
    if (sourcePath != null && targetPath != null) {
        alignPaths(elementPreparedForCopy!!, sourcePath, targetPath)
    }
    // Computed from the original element; the copy has the same ancestors.
    val elementPath = getElementPath(element)
    if (targetFile.language != AmperLanguage.INSTANCE) {
        // Looked up once more: aligning the paths may have replaced the element itself (a dependency).
        mergeValueIntoYAML(elementPath, targetFile, PsiTreeUtil.findSameElementInCopy(element, copyOfTheWholeFile)!!, overrideScalars)
    }
}

/**
 * Walks element recursively. Mappings and sequence items recurse into their children. Dependencies
 * starting with "." are re-anchored to the target with a leading "./". Properties named in
 * knownPathProperties get a relativized value. Any other property recurses into its array items
 * and object properties, so nested paths are also reached.
 */
private fun alignPaths(element: PsiElement, sourcePath: Path, targetPath: Path) {
    if (element is YAMLMapping) {
        element.keyValues.forEach {
            alignPaths(it, sourcePath, targetPath)
        }
        return
    } else if (element is YAMLSequenceItem) {
        element.value?.let {
            alignPaths(it, sourcePath, targetPath)
        }
        return
    }
    // Only relative dependency notations starting with "." are rewritten; others stay as they are.
    if (element.isDependency()) {
        val elementText = element.getDependencyText() ?: return
        if (!elementText.startsWith(".")) return
        val value = relativizePath(elementText, sourcePath, targetPath, prependDot = true)
        element.replaceWithDependency(value)
        return
    }
    // Acts only when element is the property itself, not a value inside it.
    val property = parentPropertyWrapper(element)?.takeIf { it.ownElement == element } ?: return
    val value = property.valueElement ?: return
    val name = property.name ?: return
    if (name in knownPathProperties) {
        // For an Amper reference, the text is tried in order. A name ending in App whose prefix
        // plus "/app" is a ProductType value gives that value. A platform name gives itself. A "$"
        // reference not nested in another reference gives itself. A string literal gives its
        // unquoted text. Whatever is picked is then relativized.
        val pathValue = when {
            value is AmperReferenceExpression ->
                value.text.takeIf { it.endsWith("App") }
                    ?.let { text -> ProductType.values().firstOrNull { it.value == text.removeSuffix("App") + "/app" }?.value }
                    ?: value.text.takeIf { Platform.get(it) != null }
                    ?: value.text?.takeIf { it.startsWith("$") && value.parent !is AmperReferenceExpression }
                    ?: psiWalker(value)?.createValueAdapter(value)?.let { if (it.isStringLiteral) StringUtil.unquoteString(it.delegate.text) else null  }
            else -> psiWalker(value)?.createValueAdapter(value)?.let {
                if (it.isStringLiteral) {
                    StringUtil.unquoteString(it.delegate.text)
                } else {
                    null
                }
            }
        } ?: return
        // A fresh property is built only to borrow its value element. Replacing just the old value
        // keeps the original key and surrounding layout. Any failed step leaves the property as it
        // was.
        val relativePathValue = relativizePath(pathValue, sourcePath, targetPath)
        val result = createProperty(element, name, relativePathValue) ?: return
        val valueHolder = parentPropertyWrapper(result)?.takeIf { it.ownElement == result }?.valueElement ?: return
        parentPropertyWrapper(element)?.takeIf { it.ownElement == element }?.valueElement?.replace(
            valueHolder
        )
        return
    }
    // Each call makes a new value adapter; a value is either an array or an object, so at most one
    // of these loops finds items.
    psiWalker(value)?.createValueAdapter(value)?.asArray?.elements?.map {
        it.delegate
    }?.forEach {
        alignPaths(it, sourcePath, targetPath)
    }
    psiWalker(value)?.createValueAdapter(value)?.asObject?.propertyList?.map {
        PropertyWrapper(it)
    }?.forEach {
        alignPaths(it.ownElement, sourcePath, targetPath)
    }
}

/**
 * Resolves the value against the source file's directory, then makes it relative to the target
 * file's directory. For example, source /p/app/module.yaml, target /p/templates/t.yaml and value
 * ./lib give ../app/lib. Segments are joined with "/" on every OS. prependDot only adds "./" when
 * the result doesn't already start with ".".
 */
internal fun relativizePath(
    elementPathValue: String,
    sourcePath: Path,
    targetPath: Path,
    prependDot: Boolean = false,
): String {
    val resolvedPath = sourcePath.parent.resolve(elementPathValue)
    val relativized = resolvedPath.relativeTo(targetPath.parent).joinToString("/")
    return if (prependDot && !relativized.startsWith(".")) "./$relativized" else relativized
}

/**
 * Collects key segments from the innermost ancestor outward, then reverses them into root-first
 * order. The element itself is excluded, so a key-value's own key isn't in its path. Example: an
 * item in settings/kotlin/freeCompilerArgs gives Property(settings), Property(kotlin),
 * Property(freeCompilerArgs).
 */
internal fun getElementPath(element: PsiElement): List<ElementSegment> {
    val path = buildList {
        for (parent in element.parents(false)) {
            when (parent) {
                is YAMLKeyValue -> add(ElementSegment.Property(parent.keyText))
                is AmperProperty -> {
                    // Context names come from an enclosing contextual statement. An unnamed
                    // property gets the empty key.
                    val contextElement = parent.parent as? AmperContextualStatement
                    val keyText = parent.name ?: ""
                    val keyContext = contextElement?.getContextNames() ?: emptyList()
                    add(ElementSegment.Property(keyText, keyContext))
                }
                is AmperContextBlock -> add(ElementSegment.Context(parent.getContextNames()))
            }
        }
    }
    return path.reversed()
}

internal fun getPresentationForMovingElement(element: PsiElement): String = when (element) {
    is AmperContextualStatement -> element
        .contextNameList
        .joinToString(" ") { "@${it.getName()}" }
        .let { "$it ${getPresentationForMovingElement(element.objectElement)}" }

    is AmperContextBlock -> element
        .contextNameList
        .joinToString(" ") { "@${it.getName()}" }
        .let { "$it { … }" }

    is AmperProperty -> {
        val name = element.name ?: "<unknown>"
        // An invocation is shown as "( … )" with no " = ", and a missing value adds nothing.
        val valueText = when (val value = element.value) {
            is AmperLiteral,
            is AmperReferenceExpression -> " = " + value.text
            is AmperInvocationExpression -> "( … )"
            null -> ""
            else -> " { … }"
        }
        withChangeListOrderHint(name + valueText, element)
    }

    is YAMLMapping -> when {
        // A mapping directly under the document is the whole file's content.
        element.parent is YAMLDocument -> AmperBundle.message("intentions.move.element.whole.file")
        element.keyValues.isEmpty() -> "{}"
        element.keyValues.size == 1 -> element.keyValues.first().renderYAMLKeyValue()
        else -> element.keyValues.first().renderYAMLKeyValue() +
                " " +
                AmperBundle.message("intentions.move.element.more.keys", element.keyValues.size - 1)
    }

    is YAMLKeyValue -> element.renderYAMLKeyValue()

    is YAMLSequenceItem -> element.value
        ?.let { withChangeListOrderHint(getPresentationForMovingElement(it), element) }
        .orEmpty()

    else -> element.text ?: ""
}

/**
 * Scalars show their raw text, quotes included. Nested mappings and sequences are abbreviated.
 */
private fun YAMLKeyValue.renderYAMLKeyValue(): String {
    val key = keyText
    val value = when (val value = this.value) {
        is YAMLScalar -> ": ${value.text}"
        is YAMLMapping -> ": { … }"
        is YAMLSequence -> ": [ … ]"
        null -> ""
        else -> ": …"
    }
    return key + value
}

/**
 * Takes the nearest element at or above element that has any references, and resolves the last
 * FileReference among them. In a path split into per-segment references, that last one points at
 * the file. Returns null if the nearest such element has no file reference, or if the result isn't
 * an Amper template file.
 */
internal fun resolveTemplateFile(element: PsiElement): PsiFile? {
    return element.parents(true)
        .firstOrNull { it.references.isNotEmpty() }
        ?.references
        ?.filterIsInstance<FileReference>()
        ?.lastOrNull()
        ?.resolve()
        ?.let {
            if (it is PsiFile && it.isAmperTemplateFile()) it else null
        }
}

/**
 * Removes a template application (`- ./path/to/template`) from the module's `apply` list.
 */
internal fun deleteTemplateApplication(element: PsiElement) {
    // Only YAML is handled; for other languages this does nothing.
    when (element.language) {
        YAMLLanguage.INSTANCE -> {
            // strict = true, so when element is a sequence itself, its enclosing sequence is
            // searched instead.
            val sequence = PsiTreeUtil.getParentOfType(element, YAMLSequence::class.java, true) ?: return
            // Deletes each item of the sequence that contains element; return@forEach only moves
            // on to the next item.
            sequence.items.forEach {
                if (PsiTreeUtil.isAncestor(it, element, false)) {
                    it.deleteSourceElement()
                    return@forEach
                }
            }
        }
    }
}

/**
 * Commits and reformats the given PSI file.
 */
internal fun commitAndReformat(file: PsiFile) {
    // Postponed PSI operations are flushed before committing, so the document is unblocked.
    // Reformatting runs after the commit, so it works on PSI that matches the document text.
    val manager = PsiDocumentManager.getInstance(file.project)
    manager.doPostponedOperationsAndUnblockDocument(file.viewProvider.document)
    manager.commitDocument(file.viewProvider.document)
    CodeStyleManager.getInstance(file.project).reformat(file)
}

/**
 * Results of all carets are concatenated in caret order without removing duplicates.
 */
internal fun collectMovableElementsUnderCarets(file: PsiFile, editor: Editor, canExtractWholeFile: Boolean): List<PsiElement> {
    return editor.caretModel.allCarets.flatMap { caret ->
        collectMovableElementsInSelection(file, caret.selectionRange, canExtractWholeFile)
    }
}

internal fun collectMovableElementsInSelection(
    file: PsiFile,
    selection: TextRange,
    canExtractWholeFile: Boolean,
): List<PsiElement> {
    // Retrying at startOffset - 1 covers a caret or selection starting just after an element, for
    // example on the whitespace or comma that follows it.
    val startElement = file.findElementAt(selection.startOffset)
        ?.let { findFirstMovableParent(it, canExtractWholeFile) }
        ?: file.findElementAt(selection.startOffset - 1)
            ?.let { findFirstMovableParent(it, canExtractWholeFile) }
        ?: return listOf()
    val result = mutableListOf<PsiElement>(startElement)
    // A caret or a selection inside startElement yields just that element. Otherwise the following
    // siblings are added until one reaches the selection end.
    if (startElement.endOffset < selection.endOffset) {
        for (sibling in startElement.siblings(forward = true, withSelf = false)) {
            when {
                !isSemanticElement(sibling) -> {
                    // just skip
                }
                // A single non-movable sibling inside the selection cancels the whole result, so a
                // partial selection is never moved.
                !canMoveElement(sibling, canExtractWholeFile = canExtractWholeFile) -> {
                    return listOf()
                }
                else -> {
                    result += sibling
                    if (sibling.endOffset >= selection.endOffset) break
                }
            }
        }
    }
    return result
}

/**
 * Returns null for blanks and commas, which lets the caller retry one offset back. Walks up from
 * element itself to the first movable ancestor. The file is checked too, so the whole file can be
 * the answer, but the walk never goes past it.
 */
private fun findFirstMovableParent(element: PsiElement, canExtractWholeFile: Boolean): PsiElement? {
    if (!isSemanticElement(element)) {
        return null
    }
    var current: PsiElement? = element
    while (current != null) {
        when {
            canMoveElement(current, canExtractWholeFile) -> return current
            // Do not look beyond the containing file.
            current is PsiFile -> return null
            else -> current = current.parent
        }
    }
    return null
}
