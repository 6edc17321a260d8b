package com.intellij.amper.codeInsight

import com.intellij.amper.lang.AmperLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl
import com.intellij.psi.util.elementType
import com.jetbrains.jsonSchema.extension.JsonLikeSyntaxAdapter
import org.jetbrains.yaml.YAMLTokenTypes
import org.jetbrains.yaml.psi.YAMLDocument

fun JsonLikeSyntaxAdapter.setProperty(objectElement: PsiElement, name: String, value: String) {
    val props = requireNotNull(objectElement.psiWalker?.createValueAdapter(objectElement)?.asObject?.propertyList?.map { PropertyWrapper(it) }) {
        "setProperty must only be called on a JSON-object-like element"
    }

    val existingProp = props.find { name == it.name }
    val newPropertyElement = createProperty(name, value, objectElement.project)
    if (existingProp != null) {
        // Replacing keeps the property in its original position. A new property is added through
        // addProperty instead.
        existingProp.ownElement.replace(newPropertyElement)
    } else {
        addProperty(objectElement, newPropertyElement)
    }
}

/**
 * Sets [value] at the nested [path] inside [objectElement] and returns the value element as it is in the tree.
 *
 * The first element in [path] is a property name inside the given [objectElement].
 * Intermediary path elements follow the value of the property, as long as that value is an object.
 *
 * Missing properties along the path are created. If an existing property on the path has no value
 * or a non-object value, the whole property is replaced.
 */
fun JsonLikeSyntaxAdapter.setNestedProperty(objectElement: PsiElement, path: List<String>, value: PsiElement): PsiElement {
    var currentElement = objectElement
    var currentPath = path

    while (true) {
        val props = requireNotNull(currentElement.psiWalker?.createValueAdapter(currentElement)?.asObject?.propertyList
            ?.map { PropertyWrapper(it) }) {
            "setNestedProperty() was called on a non-object element of type ${currentElement::class.simpleName}. Path: $currentPath"
        }

        require(currentPath.isNotEmpty()) {
            "cannot set a nested property with an empty path"
        }

        val pathFirstElement = currentPath.first()
        val firstLevelProp = props.find { pathFirstElement == it.name } ?: with(currentElement.project) {
            // The property is missing: add the whole nested chain of properties leading to [value]
            val newPropertyElement = createNestedProperty(
                currentPath,
                value,
            )
            val insertedProperty = addProperty(currentElement, newPropertyElement)
            if (currentElement.parent is YAMLDocument) {
                // Make sure the inserted property starts on its own line in documents
                val elementBeforeEol = insertedProperty.prevSibling?.prevSibling
                if (elementBeforeEol != null && elementBeforeEol.elementType != YAMLTokenTypes.EOL) {
                    currentElement.addBefore(currentElement.project.createEol(canBeBlank = false), insertedProperty)
                }
            }
            // The path is resolved again because the returned element must be the value now in the
            // tree, not the detached [value] that was passed in.
            return getNestedPropertyValue(currentElement, currentPath)
                ?: error("the property ${currentPath.joinToString(".")} cannot be absent because we just added it")
        }

        val firstLevelValueElement = firstLevelProp.valueElement
        // Scalars and arrays count as non-object values here. The property is then rebuilt from
        // the rest of the path, and the old value is discarded.
        if (firstLevelValueElement == null ||
            firstLevelValueElement.psiWalker?.createValueAdapter(firstLevelValueElement)?.asObject?.propertyList
                ?.map { PropertyWrapper(it) } == null
        ) {
            // The existing property has no value or a non-object value, so the whole property is replaced
            with(currentElement.project) {
                val newPropertyElement = createNestedProperty(currentPath, value)
                firstLevelProp.ownElement.replace(newPropertyElement)
            }
            return getNestedPropertyValue(currentElement, currentPath)
                ?: error("the property ${currentPath.joinToString(".")} cannot be absent because we just added it")
        }

        // Only reached when the existing value is an object. That object is replaced outright, and
        // replace() returns the element now in the tree.
        if (currentPath.size == 1) {
            // We're editing the property value directly
            return firstLevelValueElement.replace(value)
        }

        currentElement = firstLevelValueElement
        // Each iteration descends one level and shortens the path by one, so the loop ends by the
        // time the path has one element.
        currentPath = currentPath.drop(1)
    }
}

/**
 * The first element in [path] is a property name inside this element.
 * If a property with that name exists, the last element of the path is that property's value.
 *
 * The key at each path index is a property name. The value of each intermediary property is also an object
 * with a property of the next key. For example, with path ["level1", "level2", "level3"], the value element
 * is what is associated to the "level3" property in a structure like this:
 * ```
 * level1:
 *   level2:
 *     level3: value element
 * ```
 */
fun PsiElement.getNestedPropertyValue(path: List<String>): PsiElement? {
    return psiWalker?.getSyntaxAdapter(project)?.getNestedPropertyValue(this, path)
}

/**
 * The first element in [path] is a property name inside the given [objectElement].
 * If a property with that name exists, the last element of the path is that property's value.
 *
 * The key at each path index is a property name. The value of each intermediary property is also an object
 * with a property of the next key. For example, with path ["level1", "level2", "level3"], the value element
 * is what is associated to the "level3" property in a structure like this:
 * ```
 * level1:
 *   level2:
 *     level3: value element
 * ```
 */
fun JsonLikeSyntaxAdapter.getNestedPropertyValue(objectElement: PsiElement, path: List<String>): PsiElement? {
    val props = requireNotNull(objectElement.psiWalker?.createValueAdapter(objectElement)?.asObject?.propertyList
        ?.map { PropertyWrapper(it) }) {
        "getNestedPropertyValue() was called on a non-object element of type ${objectElement::class.simpleName}. Path: $path"
    }

    require(path.isNotEmpty()) {
        "cannot get a nested property with an empty path"
    }

    val firstLevelProp = props.find { path.first() == it.name } ?: return null

    val firstLevelValueElement = firstLevelProp.valueElement
    // In YAML, a key written as "key:" with nothing after it can expose the whitespace or the
    // colon leaf as its value. Both are treated as absent, just like null.
    if (firstLevelValueElement == null || firstLevelValueElement is PsiWhiteSpaceImpl || firstLevelValueElement is LeafPsiElement && firstLevelValueElement.elementType == YAMLTokenTypes.COLON) {
        // There is a property, but no usable value element is available in the PSI,
        // because the value is e.g. null.
        return null
    }
    return when {
        // Recursion requires every intermediary value to be an object. Otherwise the nested call
        // fails its requireNotNull instead of returning null.
        path.size == 1 -> firstLevelValueElement
        else -> getNestedPropertyValue(firstLevelValueElement, path.drop(1))
    }
}

/**
 * Creates the property named after the first element of [path], whose value is the chain
 * of nested objects for the remaining [path] elements, ending with [value].
 */
context(project: Project)
private fun JsonLikeSyntaxAdapter.createNestedProperty(path: List<String>, value: PsiElement): PsiElement {
    require(path.isNotEmpty()) {
        "cannot create a nested property with an empty path"
    }

    // This holds the path minus its first element, which is empty for a one-element path. For
    // ["a", "b", "c"] the result is property a with value {b: {c: value}}.
    val pathSecondElement = path.drop(1)
    val newPropertyValue = createNestedValue(pathSecondElement, value)
    return createProperty(path.first(), newPropertyValue)
}

/**
 * Wraps [value] into nested objects, one per element of [path]; the last [path] element
 * is the innermost property name.
 *
 * Example: the path ["level1", "level2"] produces the following object:
 *
 *      level1:
 *        level2: [value contents]
 *
 * An empty [path] returns [value] itself.
 */
context(project: Project)
private fun JsonLikeSyntaxAdapter.createNestedValue(path: List<String>, value: PsiElement): PsiElement {
    var currentPath = path
    var currentValue = value
    // The nesting is built from the innermost level outward. For ["b", "c"] it first builds {c:
    // value}, then {b: {c: value}}.
    while (currentPath.isNotEmpty()) {
        val secondLastValue = createObjectWithProperty(
            currentPath.last(),
            currentValue
        )
        currentPath = currentPath.dropLast(1)
        currentValue = secondLastValue
    }
    return currentValue
}

context(project: Project)
fun JsonLikeSyntaxAdapter.createProperty(name: String, value: String): PsiElement {
    return createProperty(name, value, project)
}

context(project: Project)
fun JsonLikeSyntaxAdapter.createProperty(name: String, value: PsiElement): PsiElement {
    // The property is created with a placeholder value, which is then replaced with the actual [value]
    val property = createProperty(name, "irrelevant-detached-prop-value", project)
    // The takeIf guard makes sure the adapter belongs to the property just created, not to an
    // enclosing one.
    val valueElement = property.psiWalker?.getParentPropertyAdapter(property)?.let(::PropertyWrapper)
        ?.takeIf { it.ownElement == property }
        ?.valueElement
        ?: error("property value cannot be absent since we just created it")
    valueElement.replace(value)
    return property
}

/**
 * @see createProperty
 */
context(project: Project)
fun JsonLikeSyntaxAdapter.createPropertyNameElement(name: String): PsiElement {
    val property = createProperty(name, "irrelevant-detached-prop-value", project)
    return property.psiWalker?.getParentPropertyAdapter(property)?.let(::PropertyWrapper)
        ?.takeIf { it.ownElement == property }
        ?.nameElement
        ?: error("property name cannot be absent since we just created it")
}

/**
 * @see createProperty
 */
context(project: Project)
fun JsonLikeSyntaxAdapter.createPropertyValueElement(value: String): PsiElement {
    val property = createProperty("irrelevant-detached-prop-name", value, project)
    return property.psiWalker?.getParentPropertyAdapter(property)?.let(::PropertyWrapper)
        ?.takeIf { it.ownElement == property }
        ?.valueElement
        ?: error("property value cannot be absent since we just created it")
}

/**
 * Creates a detached object containing a single property [name] with the given [value].
 */
context(_: Project)
fun JsonLikeSyntaxAdapter.createObjectWithProperty(name: String, value: PsiElement): PsiElement {
    // The parent is the object that the adapter created to hold the new property.
    return createProperty(name, value).parent
}

/**
 * Creates a detached object element and fills it with the properties added by [addProps].
 */
context(_: Project)
inline fun JsonLikeSyntaxAdapter.createObject(addProps: ObjectBuilder.() -> Unit): PsiElement {
    // We create a fake property to get access to the object to append properties to
    val fakeProperty = createProperty("fake-prop-name", "fake-prop-value")
    // The builder appends to this object next to the fake property. If [addProps] adds nothing, an
    // empty object is returned once the fake property is deleted.
    val objectElement = fakeProperty.parent

    ObjectBuilder(this, objectElement).apply(addProps)

    // Remove the fake property so that only the added properties remain
    fakeProperty.delete()

    return objectElement
}

/**
 * This adds an item with [itemValue] to the array in [objectElement],
 * assumed to be found at the end of the given nested [path] if it exists inside [objectElement].
 *
 * If the list cannot be found, a new list containing the item is set at [path].
 */
fun JsonLikeSyntaxAdapter.addNestedListItem(
    objectElement: PsiElement,
    path: List<String>,
    itemValue: String,
    preferInline: Boolean,
    requireQuote: Boolean,
): PsiElement {
    val quotedValue =
        if (requireQuote && objectElement.language is AmperLanguage && !StringUtil.isQuotedString(itemValue)) {
            StringUtil.wrapWithDoubleQuote(itemValue)
        } else {
            itemValue
        }

    val listElement = getNestedPropertyValue(objectElement, path)
    if (listElement != null) {
        // There is an element at the end of the path, now let's see if it is an array
        val elements = listElement.psiWalker?.createValueAdapter(listElement)?.asArray?.elements?.map { it.delegate }
        // Only an array value gets the item appended. Any other value at the path is replaced by a
        // new array, and its old content is lost.
        if (elements != null) {
            return addArrayItem(listElement, quotedValue)
        }
    }
    // We either have no element at the end of the path,
    // or that element is not an array, so we have to replace it
    // with an array with the item we want to add.
    val newList = createEmptyArray(objectElement.project, preferInline)
    addArrayItem(newList, quotedValue)

    val actualNewList = setNestedProperty(objectElement, path, newList)
    // The array that was just set holds exactly one item, so that item is the one to return.
    return actualNewList.psiWalker?.createValueAdapter(actualNewList)?.asArray?.elements?.map { it.delegate }
        ?.singleOrNull()
        ?: error("the item cannot be missing as we just added it")
}

/** [JsonLikeSyntaxAdapter.setProperty] on this object in its file's syntax. */
fun PsiElement.setProperty(key: String, value: String) {
    psiWalker?.getSyntaxAdapter(project)?.setProperty(this, key, value)
}

/** [JsonLikeSyntaxAdapter.setNestedProperty] on this object in its file's syntax, with [value] as written there. */
fun PsiElement.setNestedProperty(path: List<String>, value: String): PsiElement {
    val adapter = requireNotNull(psiWalker?.getSyntaxAdapter(project)) { "no syntax adapter for ${this::class.simpleName}" }
    return adapter.setNestedProperty(this, path, with(project) { adapter.createPropertyValueElement(value) })
}

/**
 * The property whose value this element is or belongs to, when that value is the shorthand `enabled`
 * (`compose: enabled`), with the name of the flag the shorthand sets.
 */
fun PsiElement.findShorthandExpansion(): Pair<PsiElement, String>? {
    val property = asProperty ?: psiWalker?.getParentPropertyAdapter(this)?.let(::PropertyWrapper) ?: return null
    return if (property.valueElement?.stringValue == "enabled") property.ownElement to "enabled" else null
}

/** Writes this property's shorthand value out as an object setting [flag] (`compose: { enabled: true }`); returns the object. */
fun PsiElement.replaceShorthandExpansion(flag: String): PsiElement? {
    val adapter = psiWalker?.getSyntaxAdapter(project) ?: return null
    val expanded = with(project) { adapter.createObjectWithProperty(flag, adapter.createPropertyValueElement("true")) }
    return asProperty?.valueElement?.replace(expanded)
}
