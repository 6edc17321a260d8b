// Stand-in for the IDE host's YAML plug-in: the JSON-schema walker over YAML PSI (mappings are
// objects, sequences arrays, scalars literals) and its syntax adapter for edits.
package org.jetbrains.yaml.schema

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.parents
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.extension.JsonLikeSyntaxAdapter
import com.jetbrains.jsonSchema.extension.adapters.JsonArrayValueAdapter
import com.jetbrains.jsonSchema.extension.adapters.JsonObjectValueAdapter
import com.jetbrains.jsonSchema.extension.adapters.JsonPropertyAdapter
import com.jetbrains.jsonSchema.extension.adapters.JsonValueAdapter
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLTokenTypes
import org.jetbrains.yaml.YAMLUtil
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLValue

/**
 * Adapts YAML PSI to the JSON-schema checker. The walker finds one root per document and the
 * nearest parent mapping or sequence. Mappings become object adapters, sequences become array
 * adapters, and any other value becomes a literal whose null, boolean or number kind comes from
 * the plain scalar's text. Property adapters wrap key-values and reach their values and parent
 * mapping through the same adapters. YamlSyntaxAdapter edits with generated elements: a flow
 * collection takes the new entry, with its comma, from a generated flow template. A block
 * collection takes it after the last sibling, on a new line at that sibling's column.
 */
class YamlJsonPsiWalker private constructor() : JsonLikePsiWalker {
    override fun createValueAdapter(element: PsiElement): JsonValueAdapter? = (element as? YAMLValue)?.let(::adapter)
    override fun getParentPropertyAdapter(element: PsiElement): JsonPropertyAdapter? =
        PsiTreeUtil.getParentOfType(element, YAMLKeyValue::class.java, false)?.let(::YamlPropertyAdapter)
    /** Per document its top-level value, or the document itself when it has none. */
    override fun getRoots(file: PsiFile): Collection<PsiElement> = (file as? YAMLFile)?.documents?.map { it.topLevelValue ?: it }.orEmpty()
    override fun getParentContainer(element: PsiElement): PsiElement? = element.parents(false).firstOrNull { it is YAMLMapping || it is YAMLSequence }
    override fun getSyntaxAdapter(project: Project): JsonLikeSyntaxAdapter = YamlSyntaxAdapter
    override fun getNodeTextForValidation(element: PsiElement): String = (element as? YAMLScalar)?.textValue ?: element.text

    /** The walker also under the class name, as Kotlin callers use it. */
    companion object {
        @JvmField val INSTANCE = YamlJsonPsiWalker()
    }
}

private val NUMBER = Regex("[-+]?(\\.[0-9]+|[0-9]+(\\.[0-9]*)?)([eE][-+]?[0-9]+)?|0x[0-9a-fA-F]+|0o[0-7]+|[-+]?\\.(inf|Inf|INF)|\\.(nan|NaN|NAN)")

private val BOOLEANS = setOf("true", "True", "TRUE", "false", "False", "FALSE")

private fun adapter(value: YAMLValue): JsonValueAdapter = when (value) {
    is YAMLMapping -> YamlObjectAdapter(value)
    is YAMLSequence -> YamlArrayAdapter(value)
    else -> YamlValueAdapter(value)
}

/** A literal (scalar or key); a plain scalar is null, boolean or number by its text, anything else a string. */
private open class YamlValueAdapter(private val element: PsiElement) : JsonValueAdapter {
    private val plain: String? get() = (element as? YAMLScalar)?.takeIf { it.elementType == YAMLElementTypes.SCALAR_PLAIN_VALUE }?.textValue

    override fun getDelegate(): PsiElement = element
    override fun isObject() = false
    override fun isArray() = false
    override fun isNull() = plain.let { it == "" || it == "~" || it == "null" || it == "Null" || it == "NULL" }
    override fun isBooleanLiteral() = plain in BOOLEANS
    override fun isNumberLiteral() = plain?.matches(NUMBER) == true
    override fun isStringLiteral() = !isObject && !isArray && !isNull && !isBooleanLiteral && !isNumberLiteral
    override fun getAsObject(): JsonObjectValueAdapter? = null
    override fun getAsArray(): JsonArrayValueAdapter? = null
}

private class YamlObjectAdapter(private val mapping: YAMLMapping) : YamlValueAdapter(mapping), JsonObjectValueAdapter {
    override fun isObject() = true
    override fun getAsObject() = this
    override fun getPropertyList(): List<JsonPropertyAdapter> = mapping.keyValues.map(::YamlPropertyAdapter)
}

private class YamlArrayAdapter(private val sequence: YAMLSequence) : YamlValueAdapter(sequence), JsonArrayValueAdapter {
    override fun isArray() = true
    override fun getAsArray() = this
    override fun getElements(): List<JsonValueAdapter> = sequence.items.mapNotNull { it.value?.let(::adapter) }
}

private class YamlPropertyAdapter(private val keyValue: YAMLKeyValue) : JsonPropertyAdapter {
    override fun getName(): String = keyValue.keyText
    override fun getNameValueAdapter(): JsonValueAdapter? = keyValue.key?.let(::YamlValueAdapter)
    override fun getValues(): Collection<JsonValueAdapter> = listOfNotNull(keyValue.value?.let(::adapter))
    override fun getDelegate(): PsiElement = keyValue
    override fun getParentObject(): JsonObjectValueAdapter? = (keyValue.parent as? YAMLMapping)?.let(::YamlObjectAdapter)
}

/** Edits in block style: a new entry goes on its own line at the column of its siblings. */
private object YamlSyntaxAdapter : JsonLikeSyntaxAdapter {
    private fun PsiElement.generator() = YAMLElementGenerator.getInstance(project)

    override fun createProperty(name: String, value: String, project: Project): PsiElement =
        YAMLElementGenerator.getInstance(project).createYamlKeyValue(name, value)

    override fun createEmptyArray(project: Project, preferInline: Boolean): PsiElement = YAMLElementGenerator.getInstance(project).let {
        if (preferInline) it.createYamlKeyValue("k", "[]").value!! else it.createEmptySequence()
    }

    override fun addArrayItem(array: PsiElement, itemValue: String): PsiElement {
        val items = (array as YAMLSequence).items
        if (array.elementType == YAMLElementTypes.ARRAY) {
            val template = (array.generator().createYamlKeyValue("k", "[a, $itemValue]").value as YAMLSequence).items
            return addFlowEntry(array, items.lastOrNull(), template[0], template[1], YAMLTokenTypes.RBRACKET)
        }
        val last = items.lastOrNull()
        val indent = last?.let(YAMLUtil::getIndentToThisElement) ?: ((array.parent as? YAMLKeyValue)?.let(YAMLUtil::getIndentToThisElement) ?: 0) + 2
        return addOnOwnLine(array, array.generator().createSequenceItem(itemValue), last, indent)
    }

    override fun addProperty(contextForInsertion: PsiElement, newProperty: PsiElement): PsiElement {
        val mapping = contextForInsertion as? YAMLMapping ?: (contextForInsertion as? YAMLDocument)?.topLevelValue as? YAMLMapping
        if (mapping == null) {
            if (contextForInsertion.textLength > 0 && !contextForInsertion.text.endsWith('\n')) contextForInsertion.add(contextForInsertion.generator().createEol())
            return (contextForInsertion.add(newProperty.parent) as YAMLMapping).keyValues.first()
        }
        if (mapping.elementType == YAMLElementTypes.HASH) {
            val template = (mapping.generator().createYamlKeyValue("k", "{a: b, ${newProperty.text}}").value as YAMLMapping).keyValues.toList()
            return addFlowEntry(mapping, mapping.keyValues.lastOrNull(), template[0], template[1], YAMLTokenTypes.RBRACE)
        }
        val last = mapping.keyValues.lastOrNull() ?: return mapping.add(newProperty)
        val column = YAMLUtil.getIndentToThisElement(mapping.keyValues.first())
        val margin = " ".repeat(column)
        val property = if (column == 0 || '\n' !in newProperty.text) newProperty else PsiTreeUtil.findChildOfType(
            mapping.generator().createDummyYamlWithText(margin + newProperty.text.replace("\n", "\n$margin")), YAMLKeyValue::class.java)!!
        return addOnOwnLine(mapping, property, last, column)
    }

    /** Inserts [entry] into a block [container] after [last] (or as its only entry), on a line of its own at [column]. */
    private fun addOnOwnLine(container: PsiElement, entry: PsiElement, last: PsiElement?, column: Int): PsiElement {
        val added = if (last != null) container.addAfter(entry, last) else container.add(entry)
        container.addBefore(container.generator().createEol(), added)
        if (column > 0) container.addBefore(container.generator().createIndent(column), added)
        return added
    }

    /** Inserts [entry] after [last] with the comma and space that follow [previous], or alone before the closing bracket. */
    private fun addFlowEntry(container: PsiElement, last: PsiElement?, previous: PsiElement, entry: PsiElement, closing: IElementType): PsiElement {
        if (last == null) return container.addBefore(entry, container.lastChild.takeIf { it.elementType == closing })
        val comma = container.addRangeAfter(previous.nextSibling, entry, last)
        return generateSequence(comma) { it.nextSibling }.first { it.elementType == entry.elementType }
    }
}
