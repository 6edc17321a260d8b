/*
 * Adapts JSON-schema editing to Amper PSI by parsing small throwaway Amper snippets and lifting
 * new elements out of the resulting trees. createDummyAmperFile is the shared factory behind
 * property, empty-container, item and newline creation. Separators are newlines, not commas, so
 * ensureComma inserts an end-of-line while comma removal and whitespace fixing make no edits.
 * Insertion anchored on leaf elements is rejected.
 */
package com.intellij.amper.langImpl.adapter

import com.intellij.amper.lang.AmperFile
import com.intellij.amper.lang.AmperObject
import com.intellij.amper.lang.AmperProperty
import com.intellij.amper.lang.AmperValue
import com.intellij.amper.lang.impl.getCollectionItems
import com.intellij.amper.lang.impl.getPropertyList
import com.intellij.amper.langImpl.AmperFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.IncorrectOperationException
import com.jetbrains.jsonSchema.extension.JsonLikeSyntaxAdapter

internal object AmperSyntaxAdapter : JsonLikeSyntaxAdapter {

    override fun createProperty(name: String, value: String, project: Project): PsiElement {
        // Values that already read as quoted strings, integers, floats or strict booleans stay as
        // they are; anything else is quoted, so abc becomes "abc" while 42 and true are kept.
        val valueQuoted = if (StringUtil.isQuotedString(value) ||
            value.toIntOrNull() != null ||
            value.toFloatOrNull() != null ||
            value.toBooleanStrictOrNull() != null) value
        else StringUtil.wrapWithDoubleQuote(value)
        // Names that aren't Java identifiers are quoted, e.g. my-key becomes "my-key".
        val nameQuotedIfNeeded = if (StringUtil.isJavaIdentifier(name)) name else StringUtil.wrapWithDoubleQuote(name)
        // The property is parsed inside a wrapper object named prop, so the file's single property
        // holds an AmperObject whose single property is the new one; single() throws if parsing
        // yields anything else.
        return (createDummyAmperFile("prop {\n$nameQuotedIfNeeded = $valueQuoted\n}", project)
            .getPropertyList()
            .single()
            .value as AmperObject)
            .getPropertyList()
            .single()
    }

    override fun createEmptyArray(project: Project, preferInline: Boolean): PsiElement {
        // An empty brace block parses as an object value, which serves as the empty array.
        return createDummyAmperFile("arrayProp {}", project)
            .getPropertyList().single()
            .value ?: error("value cannot be null, we just created it with an empty object/collection")
    }

    override fun addArrayItem(array: PsiElement, itemValue: String): PsiElement {
        require(array is AmperObject) { "Cannot add item to non-container element" }

        val item = createCollectionItem(itemValue, array.project)
        // When items already exist, a newline goes after the last one so the new item starts on
        // its own line.
        if (array.objectElementList.isNotEmpty()) {
            array.addAfter(createEol(array.project), array.objectElementList.last())
        }
        return array.addBefore(item, array.lastChild)
    }

    private fun createCollectionItem(itemValue: String, project: Project): AmperValue {
        // The item text is parsed as the only collection item of a wrapper object and taken from
        // there.
        return createDummyAmperFile("arrayProp { $itemValue }", project)
            .getPropertyList().single()
            .value.let {
                it as? AmperObject ?: error("value should be an AmperObject, we just created it")
            }
            .getCollectionItems()
            .single()
    }

    fun createEol(project: Project, count: Int = 1): PsiElement {
        // With count 2 the text is "\n\n"; the deepest first leaf of that file is the whitespace
        // element returned for insertion.
        val file = createDummyAmperFile("\n".repeat(count), project)
        return PsiTreeUtil.getDeepestFirst(file)
    }

    override fun ensureComma(self: PsiElement?, newElement: PsiElement?) {
        if (self is AmperProperty && newElement is AmperProperty) {
            val whiteSpace = PsiTreeUtil.skipWhitespacesAndCommentsForward(self)
            // Nothing is added when the next element after self is exactly one newline; otherwise
            // a newline is inserted after self so the two properties sit on separate lines.
            if (whiteSpace != null && whiteSpace.text == "\n") return
            val parent = self.parent
            parent!!.addAfter(createEol(self.project), self)
        }
    }

    override fun removeIfComma(forward: PsiElement?) {
        // DO NOTHING
    }

    override fun fixWhitespaceBefore(initialElement: PsiElement?, element: PsiElement?): Boolean {
        return true
    }

    override fun adjustNewProperty(element: PsiElement) = element

    /**
     * Insertion must anchor on composite elements, so any leaf anchor throws.
     */
    override fun adjustPropertyAnchor(element: LeafPsiElement): PsiElement {
        throw IncorrectOperationException("Shouldn't use leafs for insertion in Amper lang!")
    }

    /**
     * The name only supplies the Amper extension; the cast assumes the factory returns an
     * AmperFile for AmperFileType.
     */
    fun createDummyAmperFile(content: String, project: Project): AmperFile {
        return PsiFileFactory.getInstance(project).createFileFromText(
            "dummy.${AmperFileType.defaultExtension}",
            AmperFileType,
            content,
        ) as AmperFile
    }
}
