package com.intellij.amper.codeInsight.documentation

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.applyAmperMetadataSafely
import com.intellij.amper.codeInsight.collectContextsAtElement
import com.intellij.amper.codeInsight.getProduct
import com.intellij.amper.codeInsight.catalog.AmperCatalogResolver
import com.intellij.amper.isAmperFile
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.frontend.api.SchemaDoc
import org.jetbrains.amper.frontend.api.linkedAmperNode
import org.jetbrains.amper.frontend.api.linkedAmperValue
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.amper.frontend.valueTracking.tracesInfo
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import org.toml.lang.psi.TomlElement

private const val RESOURCE_PREFIX = "/documentation"
/**
 * The same page that AmperDocumentationTarget resolves relative anchors against.
 */
internal const val BASE_URI = "https://github.com/JetBrains/amper/blob/HEAD/docs/Documentation.md"

class AmperDocumentationTargetProvider : PsiDocumentationTargetProvider {
    override fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget? {
        getCatalogDocumentationTarget(element, originalElement)?.let { return it }

        // Only works for Amper files below.
        val file = element.containingFile ?: return null
        if (!file.isAmperFile()) return null

        file.applyAmperMetadataSafely()

        /*
        Try to use the most precise answer, if we were doing information on values.
         */
        val walker = psiWalker(element)
        /*
        Move not only out of the element trivial level inside, but also to the parent of the scalar property scope,
        to allow finding linkedAmperValue/linkedAmperNode in properties.
         */
        val propertyWrapper = walker
            ?.getParentPropertyAdapter(element)
            ?.let { p -> PropertyWrapper(p) }
        val walkUpElement = propertyWrapper?.ownElement ?: element

        val valueBase = walkUpElement.getUserData(linkedAmperValue)
        val closestNode = walkUpElement.getUserData(linkedAmperNode)
        /*
        Value is a more precise answer, because falling back to node will show info for the entire object.
         */
        val schemaDoc = valueBase?.property?.annotations?.filterIsInstance<SchemaDoc>()
            ?.firstOrNull()
            ?: closestNode?.let { it::class.annotations.filterIsInstance<SchemaDoc>().firstOrNull() }

        val (product, contexts) = runReadAction {
            val product = getProduct(file)
            product to collectContextsAtElement(element, product)
        }

        if (schemaDoc != null) {
            return AmperDocumentationTarget("quickdoc") {
                schemaDoc.doc + tracesInfo(
                    valueBase,
                    file,
                    ProductType[product?.fullType],
                    contexts
                ).let { if (it.isBlank()) "" else "\n\n$it" }
            }
        }

        // When the element carries no schema documentation, use heuristics based on the nearest property.
        val key = when {
            isAmperModuleDirectory(element) -> "directory"
            element.isAmperModuleFile() -> "file"
            element.isAmperTemplateFile() -> "template"
            else -> {
                /*
                This is not precise, but is the best we can provide without parsing documentation,
                and is better than not anything.
                 */
                val property = psiWalker(walkUpElement)
                    ?.getParentPropertyAdapter(walkUpElement)
                    ?.let { PropertyWrapper(it) }
                    ?.takeIf { it.ownElement == walkUpElement }
                val propertyKey = property?.name

                when {
                    propertyKey in setOf("product", "type", "platforms") -> "product"
                    propertyKey in setOf("scope", "exported") -> "scope"
                    element.text in setOf("compile-only", "runtime-only", "exported") -> "scope"
                    propertyKey in setOf("packaging", "publishing", "aliases", "variants") -> propertyKey
                    propertyKey == "apply" -> "template"
                    else -> {
                        when {
                            // Explicitly put `test-settings` and variants in the generic `tests` category.
                            propertyKey?.startsWith("test-") == true -> "tests"
                            propertyKey?.startsWith("dependencies") == true -> "dependencies"
                            propertyKey != null -> {
                                val topMostKey = getTopMostKeyValue(element)?.name
                                when {
                                    topMostKey?.startsWith("repositories") == true -> "repositories"
                                    topMostKey?.startsWith("settings") == true -> "settings"
                                    else -> null
                                }
                            }
                            else -> null
                        }
                    }
                }
            }
        }
        return key?.let { page ->
            AmperDocumentationTarget(page) {
                AmperDocumentationTargetProvider::class.java.getResourceAsStream("$RESOURCE_PREFIX/$page.md")!!.use {
                    it.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
                }
            }
        }
    }

    /**
     * Picks the JSON-like walker for YAML or Amper PSI, including leaf tokens directly inside such elements.
     */
    private fun psiWalker(element: PsiElement): JsonLikePsiWalker? = when {
        element is YAMLPsiElement || (element is LeafPsiElement && element.parent is YAMLPsiElement) ->
            YamlJsonPsiWalker.INSTANCE
        element is AmperElement || (element is LeafPsiElement && element.parent is AmperElement) ->
            AmperJsonLikePsiWalker
        else -> null
    }

    /**
     * Returns true if the directory should be considered as an Amper module root.
     *
     * Conditions:
     * - `element` is a directory,
     * - it contains at least one Amper file.
     */
    private fun isAmperModuleDirectory(element: PsiElement): Boolean =
        element is PsiDirectory && !element.processChildren { !it.isAmperFile() }

    /**
     * Returns the top-most property enclosing the element.
     */
    private fun getTopMostKeyValue(element: PsiElement): PropertyWrapper? {
        var keyValue: PropertyWrapper? = psiWalker(element)?.getParentPropertyAdapter(element)?.let { PropertyWrapper(it) }
        while (keyValue != null) {
            val parent: PsiElement = keyValue.ownElement?.parent ?: break
            val parentKeyValue = psiWalker(parent)?.getParentPropertyAdapter(parent)?.let { PropertyWrapper(it) } ?: break
            keyValue = parentKeyValue
        }

        return keyValue
    }

    private fun getCatalogDocumentationTarget(element: PsiElement, originalElement: PsiElement?): AmperCatalogDocumentationTarget? {
        val resolveTarget = psiWalker(element)
            ?.let { walker -> generateSequence(element) { it.parent }.firstOrNull { walker.createValueAdapter(it) != null || walker.getParentPropertyAdapter(it) != null } }
            ?: originalElement
                ?.let { original ->
                    psiWalker(original)
                        ?.let { walker -> generateSequence(original) { it.parent }.firstOrNull { walker.createValueAdapter(it) != null || walker.getParentPropertyAdapter(it) != null } }
                }
            ?: return null
        val nodePropertyName = psiWalker(resolveTarget)
            ?.getParentPropertyAdapter(resolveTarget)
            ?.let { PropertyWrapper(it) }
            ?.takeIf { it.ownElement == resolveTarget }
            ?.name
            ?: StringUtil.unquoteString(resolveTarget.text)
        if (!StringUtil.unquoteString(nodePropertyName).startsWith("$")) {
            return null
        }
        val targetElement = if (element !is TomlElement) {
            AmperCatalogResolver.getCatalogReference(resolveTarget)?.resolve() ?: return null
        } else {
            element
        }
        return AmperCatalogDocumentationTarget(element, targetElement)
    }
}
