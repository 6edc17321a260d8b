package com.intellij.amper.codeInsight

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl
import com.jetbrains.jsonSchema.extension.JsonLikeSyntaxAdapter
import org.jetbrains.yaml.YAMLTokenTypes

internal fun JsonLikeSyntaxAdapter.setProperty(objectElement: PsiElement, name: String, value: String) {
    val propertyWrappers = objectElement.objectProperties
        ?: throw IllegalArgumentException("setProperty must only be called on a JSON-object-like element")
    val existingProp = propertyWrappers.firstOrNull { it.name == name }

    val newPropertyElement = createProperty(name, value, objectElement.project)
    if (existingProp != null) {
        // replace the existing property with the newly created one
        existingProp.ownElement.replace(newPropertyElement)
    } else {
        addProperty(objectElement, newPropertyElement)
    }
}

internal tailrec fun JsonLikeSyntaxAdapter.setNestedProperty(
    objectElement: PsiElement,
    path: List<String>,
    value: PsiElement,
): PsiElement {
    val propertyWrappers = objectElement.objectProperties
        ?: throw IllegalArgumentException(
            "setNestedProperty() was called on a non-object element of type ${objectElement::class.simpleName}. " +
                    "Path: $path"
        )

    if (path.isEmpty()) {
        throw IllegalArgumentException("cannot set a nested property with an empty path")
    }

    // Matches by name only, so a duplicate key later in the object is left untouched.
    val firstLevelProp = propertyWrappers.firstOrNull { it.name == path[0] }

    if (firstLevelProp == null) {
        // the remaining chain of nested objects is missing, add it all as one block
        val newPropertyElement = with(objectElement.project) {
            createNestedProperty(path = path, value = value)
        }
        addProperty(objectElement, newPropertyElement)
        // The element is looked up again through the path in objectElement instead of returning
        // the element built above.
        return getNestedPropertyValue(objectElement, path)
            ?: throw IllegalStateException("the property cannot be absent because we just added it")
    }

    // Walk down the tree structure and delegate to adding the property to the nested object, if possible.
    val childObj = firstLevelProp.valueElement
    // Only object-like values are descended into, and only while the path goes deeper; any other
    // existing value is overwritten below with the whole remaining chain.
    if (childObj != null && childObj.objectProperties != null && path.size > 1) {
        return setNestedProperty(childObj, path.drop(1), value)
    }

    // the existing property is not an object, replace it with the whole chain as one block
    val newPropertyElement = with(objectElement.project) {
        createNestedProperty(path = path, value = value)
    }
    // Replacing in place keeps the property at its original position among its siblings.
    firstLevelProp.ownElement.replace(newPropertyElement)
    return getNestedPropertyValue(objectElement, path)
        ?: throw IllegalStateException("the property cannot be absent because we just added it")
}

internal fun JsonLikeSyntaxAdapter.getNestedPropertyValue(
    objectElement: PsiElement,
    path: List<String>,
): PsiElement? {
    val propertyWrappers = objectElement.objectProperties
        ?: throw IllegalArgumentException(
            "getNestedPropertyValue() was called on a non-object element of type ${objectElement::class.simpleName}. " +
                    "Path: $path"
        )

    if (path.isEmpty()) {
        throw IllegalArgumentException("cannot get a nested property with an empty path")
    }

    val firstPathPart = path[0]
    // Only the first property with a matching name is considered, both here and in the setters.
    val firstProp = propertyWrappers.firstOrNull { it.name == firstPathPart } ?: return null
    val firstPropValue = firstProp.valueElement ?: return null

    // a whitespace or a YAML colon in place of the value means the value is absent
    if (firstPropValue is PsiWhiteSpaceImpl ||
        (firstPropValue is LeafPsiElement && firstPropValue.elementType == YAMLTokenTypes.COLON)
    ) {
        return null
    }

    return if (path.size == 1) {
        firstPropValue
    } else {
        // If an intermediate value is not object-like, this call throws IllegalArgumentException
        // rather than returning null.
        getNestedPropertyValue(firstPropValue, path.drop(1))
    }
}

context(Project)
private fun JsonLikeSyntaxAdapter.createNestedProperty(
    path: List<String>,
    value: PsiElement,
): PsiElement {
    if (path.isEmpty()) {
        throw IllegalArgumentException("cannot create a nested property with an empty path")
    }
    // The first path element becomes the property name, so only the remaining elements are turned
    // into wrapping objects.
    val newPropertyValue = createNestedValue(path.drop(1), value)
    return createProperty(
        name = path[0],
        value = newPropertyValue,
    )
}

context(Project)
private fun JsonLikeSyntaxAdapter.createNestedValue(
    path: List<String>,
    value: PsiElement,
): PsiElement {
    var curPath = path
    var curValue = value
    while (curPath.isNotEmpty()) {
        // Wraps from the innermost name outward: path ["a", "b"] with value v gives {b: v} first,
        // then {a: {b: v}}.
        curValue = createObjectWithProperty(name = curPath.last(), value = curValue)
        curPath = curPath.dropLast(1)
    }
    return curValue
}

context(Project)
internal fun JsonLikeSyntaxAdapter.createProperty(name: String, value: String): PsiElement =
    createProperty(name, value, this@Project)

context(Project)
internal fun JsonLikeSyntaxAdapter.createProperty(
    name: String,
    value: PsiElement,
): PsiElement {
    // create a detached property element with a dummy value to work with
    // it then replace the value with the given one
    val detachedPropertyElement = createProperty(name, "irrelevant-detached-prop-value", this@Project)
    val propValueElement = detachedPropertyElement.propertyValue
        ?: throw IllegalStateException("property value cannot be absent since we just created it")
    // The placeholder value is there only so that a property with a value slot exists; it is
    // replaced right away.
    propValueElement.replace(value)
    return detachedPropertyElement
}

/**
 * Creates a detached property element with the requested [name] and a placeholder value,
 * and returns its name element.
 */
context(Project)
internal fun JsonLikeSyntaxAdapter.createPropertyNameElement(
    name: String,
): PsiElement {
    val detachedPropertyElement = createProperty(name, "irrelevant-detached-prop-value", this@Project)
    return detachedPropertyElement.asProperty?.nameElement
        ?: throw IllegalStateException("property name cannot be absent since we just created it")
}

/**
 * Creates a detached property element with a placeholder name and the requested [value],
 * and returns its value element.
 */
context(Project)
internal fun JsonLikeSyntaxAdapter.createPropertyValueElement(value: String): PsiElement {
    val detachedPropertyElement = createProperty("irrelevant-detached-prop-name", value, this@Project)
    return detachedPropertyElement.propertyValue
        ?: throw IllegalStateException("property value cannot be absent since we just created it")
}

context(Project)
internal fun JsonLikeSyntaxAdapter.createObjectWithProperty(name: String, value: PsiElement): PsiElement =
    createProperty(name, value).parent

/**
 * Creates an object element whose properties are added in the [addProps] lambda (using the given [ObjectBuilder]).
 *
 * A placeholder property is added first to get an object element, and it is removed after [addProps] returns.
 */
context(Project)
internal inline fun JsonLikeSyntaxAdapter.createObject(addProps: ObjectBuilder.() -> Unit): PsiElement {
    // we have to create it from something, so start with a property
    val fakePropName = "fake-prop-name"
    val detachedPropElement = createProperty(fakePropName, "fake-prop-value")

    // A detached property's parent is the object that holds it, which is how an object element is
    // obtained.
    val objectElement = detachedPropElement.parent
    ObjectBuilder(this, objectElement).addProps()
    // The placeholder is removed only after addProps returns, so the object is never empty while
    // properties are being added.
    detachedPropElement.delete()
    return objectElement
}

/**
 * Adds a nested element [itemValue] to the list at the [path] within the [objectElement].
 * [preferInline] is only used if there is no existing list, and affects how that new list is created.
 * Otherwise, the item is added to the existing list.
 *
 * Returns the newly added element.
 */
internal fun JsonLikeSyntaxAdapter.addNestedListItem(
    objectElement: PsiElement,
    path: List<String>,
    itemValue: String,
    preferInline: Boolean,
): PsiElement {
    val nestedList = getNestedPropertyValue(objectElement, path)
    if (nestedList != null && nestedList.arrayElements != null) {
        // we've got an existing list, so add a new item in the existing syntax
        return addArrayItem(nestedList, itemValue)
    }

    // we don't have a list item at the given path,
    // so we have to create the containing nested property before we add new list
    val newList = createEmptyArray(objectElement.project, preferInline)
    // The item is added while the list is still detached, so it is inserted together with the list
    // in one step.
    addArrayItem(newList, itemValue)

    // this will add a nested property if necessary
    val actualNewList = setNestedProperty(objectElement, path, newList)
    // The list was created empty with one item added, so exactly one element is expected; the
    // element from the tree is returned, not the detached one.
    val newItem = actualNewList.arrayElements?.singleOrNull()

    return newItem ?: error("the item cannot be missing as we just added it")
}
