/*
 * Inserts a chosen completion property into a YAML file together with the chain of parent keys it
 * must sit under, then hands over to a delegate insert handler. handleInsert deletes the element
 * at the completion start and branches on the nearest enclosing document, key-value or mapping. A
 * document or key-value gets the whole path written as new indented lines. A mapping is walked
 * along the path to reuse keys already present, expanding scalar shorthand values into mappings on
 * the way. Every route ends in insertNestedProperty, except when an expanded shorthand already is
 * the requested property.
 */
package com.intellij.amper.codeInsight.completion

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.createSmartPointer
import com.intellij.psi.util.elementType
import com.intellij.psi.util.endOffset
import com.intellij.psi.util.parentOfTypes
import com.intellij.psi.util.startOffset
import org.jetbrains.amper.frontend.types.SchemaObjectDeclaration
import org.jetbrains.amper.frontend.types.SchemaType
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLUtil
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.psi.YAMLScalar

/**
 * The path lists the parent keys, outermost first, that must enclose propertyToInsert; the
 * delegate runs only after that text is in the document.
 */
internal class AmperNestedPropertyInsertHandler(
    private val path: List<NestedPathEntry>,
    private val propertyToInsert: SchemaObjectDeclaration.Property,
    private val delegate: InsertHandler<LookupElement>
) : InsertHandler<LookupElement> {

    override fun handleInsert(context: InsertionContext, item: LookupElement) {
        val elementAroundOffset = context.file.findElementAt(context.startOffset)
            ?: error("No PSI element at the start of the insertion")
        // The nearest ancestor of any of the three types wins; when none exists the cast yields
        // null and the when below fails with an error.
        val parent = elementAroundOffset.parentOfTypes(
            YAMLMapping::class,
            YAMLKeyValue::class,
            YAMLDocument::class,
        ) as YAMLPsiElement?

        elementAroundOffset.delete()

        when (parent) {
            is YAMLDocument -> insertNestedProperty(context, item, path, 0)

            is YAMLKeyValue -> {
                // A key at column 4 makes the new path lines start at column 6.
                val keyIndent = YAMLUtil.getIndentToThisElement(parent)

                // We insert nested property with indent a bit more than key element one
                insertNestedProperty(context, item, path, keyIndent + 2)
            }

            is YAMLMapping -> handleInsertionIntoMapping(parent, context, item)
            else -> error("One of mapping, key-value or document parents should've existed")
        }
    }

    private fun insertNestedProperty(
        context: InsertionContext,
        item: LookupElement,
        path: List<NestedPathEntry>,
        startIndent: Int,
    ) {
        // With path [a, b], startIndent 2 and property p, the text is "a:\n    b:\n      p". With
        // an empty path only "p" is written, with no indent, at the caret.
        var firstIndentSkipped = false // the first segment is written without indentation

        var indent = startIndent
        val textWithPropertyPath = buildString {
            path.forEach {
                if (!firstIndentSkipped) {
                    firstIndentSkipped = true
                } else {
                    append(" ".repeat(indent))
                }
                append("${it.name}:").append('\n')

                indent += 2
            }

            if (firstIndentSkipped) {
                append(" ".repeat(indent))
            }

            append(propertyToInsert.name)
        }
        // The document is committed so the PSI matches the new text before cleanup looks up
        // elements by offset.
        EditorModificationUtil.insertStringAtCaret(context.editor, textWithPropertyPath)
        context.commitDocument()
        cleanEmptyElementsAroundInsertedElement(context)
        // The PSI edits made by cleanup are flushed and the document unblocked so the delegate can
        // edit it again.
        commitPsi(context)
        delegate.handleInsert(context, item)
    }

    private fun cleanEmptyElementsAroundInsertedElement(context: InsertionContext) {
        // When nothing is found at the start offset, for example at the very end of the file, the
        // previous character is tried.
        val psiElement = context.file.findElementAt(context.startOffset) ?: context.file.findElementAt(context.startOffset - 1) ?: return
        YAMLUtil.deleteSurroundingWhitespace(psiElement)
        // If the element found is itself a line break, it is removed too.
        if (psiElement.elementType in YAMLElementTypes.EOL_ELEMENTS) psiElement.delete()
    }

    private fun handleInsertionIntoMapping(mapping: YAMLMapping, context: InsertionContext, item: LookupElement) {
        var index = 0
        var currentMapping = mapping
        // index counts the leading path segments that already exist. The loop breaks at the first
        // key that is missing or whose value is neither a mapping nor a scalar. For path [a, b],
        // where only a exists as a mapping, index ends at 1.
        while (index < path.size) {
            val currentPath = path[index]
            val currentKeyValue = currentMapping.getKeyValueByKey(currentPath.name)
            when (val existing = currentKeyValue?.value) {
                is YAMLMapping -> {
                    currentMapping = existing
                    index++
                }

                is YAMLScalar -> {
                    // The existing value is a scalar (a shorthand form), so it has to be expanded
                    // into a mapping before anything can be nested into it

                    when (val expandResult = expandShorthandProperty(currentKeyValue, existing, context, currentPath.type)) {
                        is ShorthandExpansionResult.NewMapping -> {
                            currentMapping = expandResult.mapping
                            index++
                        }

                        ShorthandExpansionResult.MatchedPropertyToInsert -> {
                            // shorthand was itself a property we want to insert. This insertion has already been handled,
                            // inserting nested property doesn't make sense.
                            cleanEmptyElementsAroundInsertedElement(context)
                            return
                        }
                    }
                }

                else -> break
            }
        }

        val segmentsToInsert = path.drop(index)
        // If nothing matched, the text goes at the completion start. Otherwise it goes before the
        // deepest matched mapping when the caret lies before it, and after it in all other cases.
        val insertOffset = when {
            index == 0 -> context.startOffset
            context.startOffset < currentMapping.startOffset -> currentMapping.startOffset
            else -> currentMapping.endOffset
        }
        context.editor.caretModel.moveToOffset(insertOffset)

        if (index != 0) {
            // Hit `Enter` so that the remaining path starts on a new line with proper indentation
            invokeEnterHandler(context.editor)
            // If we inserted at the beginning of this element, `Enter` moved the caret down, so move it back
            if (insertOffset == currentMapping.startOffset) {
                context.editor.caretModel.moveToOffset(insertOffset)
            }
        }

        val keyValueIndent = YAMLUtil.getIndentToThisElement(currentMapping)
        val caretColumn = context.editor.caretModel.logicalPosition.column
        // Extra spaces to the right of the mapping's key column are removed. With an indent of 2
        // and the caret at column 6, the 4 characters before the caret are deleted.
        if (caretColumn > keyValueIndent) {
            val delta = caretColumn - keyValueIndent
            context.editor.document.deleteString(context.editor.caretModel.offset - delta, context.editor.caretModel.offset)
        }
        // Only the segments that were not found are written, aligned with the mapping's existing
        // keys.
        insertNestedProperty(context, item, segmentsToInsert, keyValueIndent)
    }

    // Returns the property that a shorthand scalar value stands for when the shorthand is expanded
    private fun findShorthandProperty(
        type: SchemaType.ObjectType,
        scalarValue: String,
    ) = type.declaration.booleanShorthand?.takeIf { it.name == scalarValue }
        ?: type.declaration.secondaryShorthand

    /**
     * NewMapping carries the expanded mapping so the walk can continue into it.
     * MatchedPropertyToInsert ends the walk.
     */
    private sealed interface ShorthandExpansionResult {
        class NewMapping(val mapping: YAMLMapping) : ShorthandExpansionResult
        object MatchedPropertyToInsert : ShorthandExpansionResult
    }

    private fun expandShorthandProperty(
        keyValue: YAMLKeyValue,
        scalar: YAMLScalar,
        context: InsertionContext,
        type: SchemaType.ObjectType
    ): ShorthandExpansionResult {
        val scalarValue = scalar.textValue
        val shorthandProperty = findShorthandProperty(type, scalarValue)
        // With no matching shorthand property, the placeholder key "unknown" is used.
        val shorthand = shorthandProperty?.name ?: "unknown"
        // A boolean shorthand named enabled turns the scalar into "enabled: true". Any other value
        // is kept, as in "name: value".
        val expandedShorthandValue = if (shorthandProperty?.type is SchemaType.BooleanType) "true" else scalarValue
        // Only the value of the generated key-value is used, and it becomes the new mapping.
        var expanded = YAMLElementGenerator.getInstance(context.project)
            .createYamlKeyValue("dummy", "$shorthand: $expandedShorthandValue")
            .value ?: error("Generated key-value has null for value")
        expanded = keyValue.value?.replace(expanded) as? YAMLMapping ?: error("Replaced value isn't YAML mapping")
        val newProperty = expanded.getKeyValueByKey(shorthand)
            ?: error("Just created mapping doesn't have key-value for $shorthand")
        // A smart pointer is used because committing the PSI below can invalidate direct element
        // references.
        val newPropertyPointer = newProperty.createSmartPointer()
        commitPsi(context)
        // When the expanded shorthand is the requested property, the caret is placed at the start
        // of its value.
        return if (shorthandProperty == propertyToInsert) {
            // we've expanded the property that's requested for insertion
            (newPropertyPointer.element as? YAMLKeyValue)?.value?.startOffset?.let {
                context.editor.caretModel.moveToOffset(it)
            } ?: error("Smart pointer doesn't correspond to any element after PSI updates")

            ShorthandExpansionResult.MatchedPropertyToInsert
        } else ShorthandExpansionResult.NewMapping(expanded)
    }

    private fun commitPsi(context: InsertionContext) {
        // Pending PSI changes are applied to the document and it is unblocked, so editor-based
        // edits can follow.
        PsiDocumentManager.getInstance(context.project).doPostponedOperationsAndUnblockDocument(context.document)
    }
}
