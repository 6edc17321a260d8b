package com.intellij.amper.codeInsight.intention.templates

import com.intellij.amper.codeInsight.arrayElements
import com.intellij.amper.codeInsight.asProperty
import com.intellij.amper.codeInsight.intention.canExtractToTemplate
import com.intellij.amper.codeInsight.isDependency
import com.intellij.amper.codeInsight.objectProperties
import com.intellij.amper.codeInsight.psiWalker
import com.intellij.amper.codeInsight.topLevelValues
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.lang.AmperContextualStatement
import com.intellij.amper.lang.AmperInvocationExpression
import com.intellij.amper.lang.AmperObject
import com.intellij.amper.lang.AmperProperty
import com.intellij.amper.lang.AmperStringLiteral
import com.intellij.amper.lang.AmperValue
import com.intellij.amper.lang.impl.getCollectionItems
import com.intellij.amper.lang.impl.getContextNames
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parents
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequenceItem
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

/** A step from a file's root to an element: a property (with the context names of its statement) or a context block. */
sealed class ElementSegment {
    data class Property(val name: String, val context: List<String> = emptyList()) : ElementSegment()
    data class Context(val names: List<String>) : ElementSegment()
}

/**
 * A key-value, list item or mapping a template can take from a module file: a top-level `settings…` or
 * `dependencies…` property or something in its value, not inside a dependency entry; a mapping only with several keys
 * unless [allowSingleItemContainer], the whole file only where [canExtractWholeFile].
 */
internal fun canMoveYAMLElement(element: PsiElement, canExtractWholeFile: Boolean, allowSingleItemContainer: Boolean): Boolean = when (element) {
    is YAMLMapping -> if (element.parent is YAMLDocument) canExtractWholeFile
    else element.parent is YAMLKeyValue && (allowSingleItemContainer || element.keyValues.size > 1) && isTemplateContent(element)
    is YAMLKeyValue, is YAMLSequenceItem -> isTemplateContent(element)
    else -> false
}

/** A property (a statement for one under context names) or a list item a template can take (see [canMoveYAMLElement]). */
internal fun canMoveAmperElement(element: PsiElement): Boolean = when (element) {
    is AmperContextualStatement -> element.objectElement.let { it is AmperProperty && isTemplateContent(it) }
    is AmperProperty -> element.parent !is AmperContextualStatement && isTemplateContent(element)
    is AmperValue -> element.parent.let { it is AmperObject && element in it.getCollectionItems() } && isTemplateContent(element)
    else -> false
}

private fun isTemplateContent(element: PsiElement): Boolean {
    val isTopLevelSection = element.containingFile.isAmperModuleFile() && element.containingFile.topLevelValues.any { root ->
        root.objectProperties.orEmpty().any { it.ownElement == element && (it.name.orEmpty().startsWith("settings") || it.name.orEmpty().startsWith("dependencies")) }
    }
    return (isTopLevelSection || canExtractToTemplate(element)) && element.parents(false).none { it.isDependency() }
}

/**
 * Writes [element] (YAML or the Amper language) into the YAML [target] at [path]: a list item is appended to the list
 * there; a property, or each key of a mapping, is set in the object there. Objects merge by key and lists append; a
 * value the target already has stays unless [overrideScalars]. Context names qualify the top-level key (`settings@jvm`).
 */
internal fun mergeValueIntoYAML(path: List<ElementSegment>, target: PsiFile, element: PsiElement, overrideScalars: Boolean) {
    val names = path.filterIsInstance<ElementSegment.Property>().map { it.name }
    val property = ((element as? AmperContextualStatement)?.objectElement ?: element).asProperty
    val contexts = path.flatMap { if (it is ElementSegment.Context) it.names else (it as ElementSegment.Property).context } +
            (property?.ownElement?.parent as? AmperContextualStatement)?.getContextNames().orEmpty()
    val (keys, value) = when {
        property != null -> names + property.name.orEmpty() to node(property.valueElement)
        element is YAMLMapping -> names to node(element)
        else -> names to Items(listOf(node((element as? YAMLSequenceItem)?.value ?: element)))
    }
    val qualified = keys.mapIndexed { i, key -> if (i == 0) key + contexts.joinToString("") { "@$it" } else key }
    val entries = qualified.foldRight(value) { key, inner -> Entries(listOf(key to inner)) } as Entries
    merge(target.topLevelValues.first(), entries.entries, overrideScalars)
}

/** A value as it goes into YAML. */
private sealed interface Node
private class Scalar(val text: String) : Node
private class Items(val items: List<Node>) : Node
private class Entries(val entries: List<Pair<String, Node>>) : Node

private fun node(element: PsiElement?): Node {
    val value = element?.psiWalker?.createValueAdapter(element) ?: return Scalar("")
    value.asObject?.let { o -> return Entries(o.propertyList.map { it.name.orEmpty() to node(it.values.firstOrNull()?.delegate) }) }
    value.asArray?.let { a -> return Items(a.elements.map { node(it.delegate) }) }
    return Scalar(scalarText(element))
}

private val PLAIN = Regex("[\\w./$][\\w./$@:+-]*")

/** `maven("g:a:v")` stands for its argument; a string is written plain where YAML reads it as the same string. */
private fun scalarText(element: PsiElement): String = when {
    element is AmperInvocationExpression -> element.arguments.singleOrNull()?.let(::scalarText) ?: element.text
    element is AmperStringLiteral -> StringUtil.unquoteString(element.text)
        .takeIf { it.matches(PLAIN) && it.toDoubleOrNull() == null && it !in setOf("true", "false", "null") } ?: element.text
    element is YAMLScalar && '\n' in element.text ->
        "\"" + element.textValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
    else -> element.text
}

private val Node.nested get() = this is Entries && entries.isNotEmpty() || this is Items && items.isNotEmpty()

/** Block style, lines relative to the key the value belongs to. */
private fun Node.block(): String = when (this) {
    is Scalar -> text
    is Items -> if (items.isEmpty()) "[]" else items.joinToString("\n") { "- " + it.item() }
    is Entries -> if (entries.isEmpty()) "{}" else entries.joinToString("\n") { (key, value) -> entry(key, value) }
}

private fun entry(key: String, value: Node) = if (value.nested) "$key:\n" + value.block().prependIndent("  ") else "$key: ${value.block()}"

/** A list item on one line: `- ./lib: exported`, `- g:a:v: { scope: runtime-only }`. */
private fun Node.item(): String = (this as? Entries)?.entries?.singleOrNull()?.let { (key, value) -> "$key: ${value.flow()}" } ?: flow()

private fun Node.flow(): String = when (this) {
    is Scalar -> text
    is Items -> items.joinToString(", ", "[", "]") { it.flow() }
    is Entries -> entries.joinToString(", ", "{", "}") { (key, value) -> "$key: ${value.flow()}" }
}

private fun merge(target: PsiElement, entries: List<Pair<String, Node>>, overrideScalars: Boolean) {
    val adapter = YamlJsonPsiWalker.INSTANCE.getSyntaxAdapter(target.project)
    fun keyValue(key: String, value: Node) = PsiTreeUtil.findChildOfType(
        YAMLElementGenerator.getInstance(target.project).createDummyYamlWithText(entry(key, value)), YAMLKeyValue::class.java)!!
    for ((key, value) in entries) {
        val existing = target.objectProperties?.firstOrNull { it.name == key }
        val old = existing?.valueElement
        when {
            existing == null -> adapter.addProperty(target, keyValue(key, value))
            value is Entries && old?.objectProperties != null -> merge(old, value.entries, overrideScalars)
            value is Items && old?.arrayElements != null -> value.items.forEach { adapter.addArrayItem(old, it.item()) }
            overrideScalars -> {
                adapter.addProperty(target, keyValue(key, value))
                existing.ownElement.delete()
            }
        }
    }
}
