/*
 * Adapts Amper PSI to the JSON schema support, so schema features can read Amper files as
 * JSON-like data. The walker object is the entry point: it creates value adapters and finds the
 * property and the container above an element. The container adapter flattens context names
 * through getPropertyList and getCollectionItems. The property adapter creates its values and its
 * parent object through the walker again. The adapters keep only their PSI element and recompute
 * everything on each call.
 */
package com.intellij.amper.langImpl.adapter

import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperElementTypes
import com.intellij.amper.lang.AmperFile
import com.intellij.amper.lang.AmperLiteral
import com.intellij.amper.lang.AmperObject
import com.intellij.amper.lang.AmperProperty
import com.intellij.amper.lang.AmperStringLiteral
import com.intellij.amper.lang.AmperValue
import com.intellij.amper.lang.impl.getCollectionItems
import com.intellij.amper.lang.impl.getPropertyList
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import com.intellij.psi.util.parents
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.extension.JsonLikeSyntaxAdapter
import com.jetbrains.jsonSchema.extension.adapters.JsonArrayValueAdapter
import com.jetbrains.jsonSchema.extension.adapters.JsonObjectValueAdapter
import com.jetbrains.jsonSchema.extension.adapters.JsonPropertyAdapter
import com.jetbrains.jsonSchema.extension.adapters.JsonValueAdapter

/**
 * Reads Amper PSI as JSON-like values: the file and braces are objects (when they hold properties)
 * or arrays (when they hold items), literals, references and invocations are scalars. Properties
 * under context names (`@jvm dependencies { }`) count as properties of the enclosing braces.
 */
object AmperJsonLikePsiWalker : JsonLikePsiWalker {
    /**
     * AmperObject is also an AmperValue, so containers must be checked first. Properties and bare
     * tokens get no adapter.
     */
    override fun createValueAdapter(element: PsiElement): JsonValueAdapter? = when (element) {
        is AmperFile, is AmperObject -> AmperContainerAdapter(element)
        is AmperValue -> AmperValueAdapter(element)
        else -> null
    }

    /**
     * With false, an element that is itself a property counts as its own parent property.
     */
    override fun getParentPropertyAdapter(element: PsiElement): JsonPropertyAdapter? =
        PsiTreeUtil.getParentOfType(element, AmperProperty::class.java, false)?.let(::AmperPropertyAdapter)

    /**
     * Only an AmperFile is a root; any other file yields an empty list.
     */
    override fun getRoots(file: PsiFile): Collection<PsiElement> = listOfNotNull(file as? AmperFile)

    /**
     * The walk starts at the parent and passes over context blocks and statements, so a property
     * under context names belongs to the surrounding braces or file.
     */
    override fun getParentContainer(element: PsiElement): PsiElement? = element.parents(false).firstOrNull { it is AmperObject || it is AmperFile }

    override fun getSyntaxAdapter(project: Project): JsonLikeSyntaxAdapter = AmperSyntaxAdapter
}

/** A scalar value, or the key of a property (a leaf), which reads as a string. */
private open class AmperValueAdapter(private val element: PsiElement) : JsonValueAdapter {
    override fun getDelegate(): PsiElement = element
    override fun isObject() = false
    override fun isArray() = false
    /**
     * Elements that are not AmperElements, such as the key token passed in by getNameValueAdapter,
     * read as strings.
     */
    override fun isStringLiteral() = element is AmperStringLiteral || element !is AmperElement
    /**
     * Numbers and booleans share AmperLiteral, so the kind comes from the type of its token.
     */
    override fun isNumberLiteral() = element is AmperLiteral && element.firstChild.elementType == AmperElementTypes.NUMBER
    override fun isBooleanLiteral() = element is AmperLiteral && element.firstChild.elementType == AmperElementTypes.BOOLEAN
    override fun getAsObject(): JsonObjectValueAdapter? = null
    override fun getAsArray(): JsonArrayValueAdapter? = null
}

/** A file or braces: an object unless it holds items, an array unless it holds properties, so `{}` is both. */
private class AmperContainerAdapter(private val container: PsiElement) : AmperValueAdapter(container), JsonObjectValueAdapter, JsonArrayValueAdapter {
    private val properties get() = (container as? AmperObject)?.getPropertyList() ?: (container as AmperFile).getPropertyList()
    /**
     * A file yields no items, so it is always an object and never an array.
     */
    private val items get() = (container as? AmperObject)?.getCollectionItems().orEmpty()

    /**
     * E.g. `{}` is both, `{ a = 1 }` only an object, `{ "x" }` only an array, and `{ a = 1 "x" }`
     * neither.
     */
    override fun isObject() = items.isEmpty()
    override fun isArray() = container is AmperObject && properties.isEmpty()
    /**
     * Returns this adapter itself, which implements both the object and the array interfaces.
     */
    override fun getAsObject() = takeIf { isObject }
    override fun getAsArray() = takeIf { isArray }
    override fun getPropertyList(): List<JsonPropertyAdapter> = properties.map(::AmperPropertyAdapter)
    override fun getElements(): List<JsonValueAdapter> = items.mapNotNull(AmperJsonLikePsiWalker::createValueAdapter)
}

private class AmperPropertyAdapter(private val property: AmperProperty) : JsonPropertyAdapter {
    override fun getName(): String? = property.name
    /**
     * The key is a leaf token, not an AmperElement, so the plain adapter reads it as a string.
     */
    override fun getNameValueAdapter(): JsonValueAdapter = AmperValueAdapter(property.node.firstChildNode.psi)
    /**
     * Holds no value when nothing followed '='.
     */
    override fun getValues(): Collection<JsonValueAdapter> = listOfNotNull(property.value?.let(AmperJsonLikePsiWalker::createValueAdapter))
    override fun getDelegate(): PsiElement = property
    /**
     * Rebuilt from the PSI on every call, through the same container search as the walker.
     */
    override fun getParentObject(): JsonObjectValueAdapter? = AmperJsonLikePsiWalker.getParentContainer(property)?.let(::AmperContainerAdapter)
}
