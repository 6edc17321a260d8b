package com.intellij.amper.codeInsight

import com.intellij.amper.isAmperFile
import com.intellij.amper.lang.AmperFile
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperObject
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperSyntaxAdapter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.parents
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.extension.JsonLikeSyntaxAdapter
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.YAMLElementGenerator

/**
 * True for elements of Amper module, template, project and plugin files, also in their completion copies.
 */
fun PsiElement.isAmperElement(): Boolean = containingFile?.originalFile?.isAmperFile() == true

/**
 * The walker that reads this element's file as objects, arrays and literals (YAML or the Amper language).
 */
val PsiElement.psiWalker: JsonLikePsiWalker?
    get() = JsonLikePsiWalker.getWalker(this)

/** The properties of this object value, or null when it is no object. */
val PsiElement.objectProperties: List<PropertyWrapper>?
    get() = psiWalker?.createValueAdapter(this)?.asObject?.propertyList?.map(::PropertyWrapper)

/** The items of this array value, or null when it is no array. */
val PsiElement.arrayElements: List<PsiElement>?
    get() = psiWalker?.createValueAdapter(this)?.asArray?.elements?.map { it.delegate }

/** This element as a property, when it is one (and not just inside one). */
val PsiElement.asProperty: PropertyWrapper?
    get() = psiWalker?.getParentPropertyAdapter(this)?.let(::PropertyWrapper)?.takeIf { it.ownElement == this }

/** The unquoted text of this string literal, or null for any other value. */
val PsiElement.stringValue: String?
    get() = psiWalker?.createValueAdapter(this)?.takeIf { it.isStringLiteral }?.let { StringUtil.unquoteString(it.delegate.text) }

/** The root values of the file (one per YAML document). */
val PsiFile.topLevelValues: List<PsiElement>
    get() = psiWalker?.getRoots(this)?.toList().orEmpty()

fun PsiFile.findTopLevelProperty(name: String): PropertyWrapper? =
    topLevelValues.firstNotNullOfOrNull { root -> root.objectProperties?.firstOrNull { it.name == name } }

/** A detached property in the syntax of [context]'s file, to be inserted there. */
fun createProperty(context: PsiElement, name: String, value: String): PsiElement? =
    context.psiWalker?.getSyntaxAdapter(context.project)?.createProperty(name, value, context.project)

@JvmName("createPropertyFor")
fun PsiElement.createProperty(name: String, value: String): PsiElement? = createProperty(this, name, value)

/** A line break for YAML (its end-of-line token); where [canBeBlank], plain whitespace may stand for it. */
fun Project.createEol(canBeBlank: Boolean): PsiElement = YAMLElementGenerator.getInstance(this).createEol()

/** A line break for an Amper-language file ([amper]) or a YAML one. */
@JvmName("createEolFor")
fun createEol(project: Project, amper: Boolean): PsiElement = if (amper) AmperSyntaxAdapter.createEol(project) else project.createEol(false)

/** A reference of the Amper language as meant (product type, platform, `$` reference), else a string's value. */
private val PsiElement.scalarText: String?
    get() = (this as? AmperReferenceExpression)?.let { reference ->
        reference.getProjectedProductTypeText() ?: reference.text.takeIf { Platform[it] != null || it.startsWith("$") && reference.parent !is AmperReferenceExpression }
    } ?: stringValue

/**
 * A detached item of a dependency list in this file's syntax. YAML writes [scope] and [exported] as
 * `notation: exported`, `notation: compile-only` or `notation: { scope: ..., exported: true }`; the Amper
 * language writes `$` references as strings, paths as `module("...")` and coordinates as `maven("...")`.
 */
fun PsiFile.createDependencyElement(adapter: JsonLikeSyntaxAdapter, notation: String, scope: String?, exported: Boolean): PsiElement {
    if (this is AmperFile) {
        val item = if (notation.startsWith("$")) "\"$notation\"" else if (notation.startsWith(".")) "module(\"$notation\")" else "maven(\"$notation\")"
        return adapter.addArrayItem(adapter.createEmptyArray(project), item)
    }
    val options = if (scope == null) "exported".takeIf { exported } else if (!exported) scope else "{ scope: $scope, exported: true }"
    return if (options == null) adapter.createProperty("item", notation, project).asProperty!!.valueElement!!
    else adapter.createProperty(notation, options, project).parent
}

private val DEPENDENCIES_KEY = Regex("(test-)?dependencies(@.*)?")

/** The top-level `dependencies`, `test-dependencies` and their platform-qualified forms. */
fun PsiFile.findAllDependenciesProperties(): List<PropertyWrapper> =
    topLevelValues.flatMap { it.objectProperties.orEmpty() }.filter { it.name?.matches(DEPENDENCIES_KEY) == true }

/** The relative path [relPath] below this directory, when it exists. */
fun VirtualFile.findFileOrNull(relPath: String): VirtualFile? = findFileByRelativePath(relPath)

/**
 * The `product` of a module file: [fullType] ("jvm/app", "lib"; `jvmApp` in the Amper language) and its
 * platforms (listed, or the type's own).
 */
class AmperProduct(val fullType: String, val platforms: List<String>, val aliases: Map<String, List<String>> = emptyMap()) {
    /** "app" or "lib". */
    val type: String get() = fullType.substringAfter('/')
    val amperPlatforms: Collection<Platform> get() = platforms.mapNotNull { Platform[it] }
}

fun getProduct(element: PsiElement): AmperProduct? {
    val value = element.containingFile?.findTopLevelProperty("product")?.valueElement ?: return null
    val properties = value.objectProperties.orEmpty()
    val type = value.scalarText ?: properties.firstOrNull { it.name == "type" }?.valueElement?.scalarText
        ?: (value as? AmperObject)?.constructorReference?.getProjectedProductTypeText() ?: return null
    val platforms = properties.firstOrNull { it.name == "platforms" }?.valueElement?.arrayElements?.mapNotNull { it.scalarText }
        ?: ProductType.get(type)?.defaultPlatforms?.map { it.pretty }.orEmpty()
    val aliases = element.containingFile.aliasProperties()
        .associate { it.name.orEmpty() to it.valueElement?.arrayElements?.mapNotNull { p -> p.scalarText }.orEmpty() }
    return AmperProduct(type, platforms, aliases)
}

/** The `platforms` list of the file's `product`, where it is written out. */
fun PsiFile.findProductPlatforms(): PsiElement? =
    findTopLevelProperty("product")?.valueElement?.objectProperties?.firstOrNull { it.name == "platforms" }?.valueElement

/** The entries of `aliases`, which names sets of platforms: `- jvmAndAndroid: [jvm, android]` (or an object of them). */
fun PsiFile.aliasProperties(): List<PropertyWrapper> =
    findTopLevelProperty("aliases")?.valueElement?.let { it.arrayElements?.flatMap { a -> a.objectProperties.orEmpty() } ?: it.objectProperties }.orEmpty()

/** The qualifiers offered after `@`: the platforms, unless [leavesOnly] also the platform groups above them, and the aliases. */
fun AmperProduct.combinedForCompletion(leavesOnly: Boolean): List<String> =
    (platforms + amperPlatforms.takeUnless { leavesOnly }.orEmpty().flatMap { p -> generateSequence(p.parent) { it.parent }.filter { it != Platform.COMMON }.map { it.pretty } } +
        aliases.keys).distinct()

@get:JvmName("productOf")
val PsiElement.product: AmperProduct? get() = getProduct(this)

/** The product of [file] when it targets [platform] ("jvm", "android", ...). */
fun findProduct(file: PsiFile, platform: String): AmperProduct? = file.product?.takeIf { platform in it.platforms }

fun isLibrary(file: PsiFile): Boolean = file.product?.type == "lib"

// The nearest enclosing array of the element, bounded by its parent container
val PsiElement.parentArray: PsiElement?
    get() {
        val walker = psiWalker ?: return null
        // An element that is not a value itself counts only if it is its property's single
        // value, its name, or the property itself.
        if (walker.createValueAdapter(this) == null) {
            val propertyAdapter = walker.getParentPropertyAdapter(this)?.takeIf { adapter ->
                adapter.values.singleOrNull() == this ||
                        adapter.nameValueAdapter?.delegate == this ||
                        adapter.delegate == this
            }
            if (propertyAdapter == null) return null
        }
        val container = walker.getParentContainer(this) ?: return null
        // Searches only up to the enclosing container, then falls back to the container itself
        // if that is an array.
        return generateSequence(parent) { it.parent }
            .takeWhile { it != container }
            .firstNotNullOfOrNull { walker.createValueAdapter(it)?.asArray?.delegate }
            ?: walker.createValueAdapter(container)?.asArray?.delegate
    }

val PsiElement.parentProperty: PropertyWrapper?
    get() = psiWalker?.getParentPropertyAdapter(this)?.let { PropertyWrapper(it) }

/** An entry of a `dependencies` list: an item (see [isDependency]), or the single property of one (`- ./lib: exported`). */
fun PsiElement.isDependency(): Boolean =
    isDependency(if (asProperty == null) this else parent?.takeIf { it.objectProperties?.singleOrNull()?.ownElement == this } ?: return false)

/** Deletes this element; the syntax removes the separators around it. */
fun PsiElement.deleteSourceElement() = delete()

/** Adds [itemValue] to the list at [path] in [objectElement]; a list made for it is written on one line unless [addNewlineBefore]. */
fun addNestedListItem(objectElement: PsiElement, path: List<String>, itemValue: String, addNewlineBefore: Boolean): PsiElement =
    objectElement.psiWalker!!.getSyntaxAdapter(objectElement.project).addNestedListItem(objectElement, path, itemValue, !addNewlineBefore, true)

/** The value or property this element is part of: itself, or the first element above it that is one. */
val PsiElement.meaningfulParent: PsiElement?
    get() = parents(true).firstOrNull { it.psiWalker?.createValueAdapter(it) != null || it.asProperty != null }
