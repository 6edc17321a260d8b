/*
 * Offers top-level keys that pair a section name with each platform of the current product. For
 * every platform from combinedForCompletion it builds dependencies, test-dependencies, settings
 * and test-settings keys qualified with '@'. Each becomes a low-priority lookup element that
 * inserts an array or object body through the JSON schema insert handler. Nothing is added where
 * the caret already sits on an AmperPlatformReference.
 */
package com.intellij.amper.codeInsight.yaml

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.AmperPlatformReference
import com.intellij.amper.codeInsight.combinedForCompletion
import com.intellij.amper.codeInsight.product
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.util.ProcessingContext
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.impl.JsonSchemaCompletionContributor
import com.jetbrains.jsonSchema.impl.JsonSchemaType
import org.jetbrains.yaml.psi.YAMLDocument

internal class AmperCompletionProvider : CompletionProvider<CompletionParameters>() {
    override fun addCompletions(params: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
        val reference = params.position.containingFile.findReferenceAt(params.offset)
        if (reference is AmperPlatformReference) {
            return
        }

        // Runs only when the scalar's parent sits directly under the YAMLDocument, that is, at the
        // document's top level.
        if (params.position.parent.parent.parent is YAMLDocument) {
            val scalarText = params.position.parent
            val product = scalarText.product
            // A missing product gives an empty list, so no items are added.
            val platforms = product?.combinedForCompletion(false) ?: emptyList()

            result.addAllElements(platforms.flatMap {
                // one platform-specific key per section type and scope
                buildList {
                    // Platform X yields dependencies@X and test-dependencies@X here, then
                    // settings@X and test-settings@X below, which makes four keys per platform.
                    for (prefix in listOf("dependencies", "test-dependencies")) {
                        val platformSpecificDependency = "$prefix@$it"
                        add(platformSpecificDependency)
                    }

                    for (prefix in listOf("settings", "test-settings")) {
                        val platformSpecificSettings = "$prefix@$it"
                        add(platformSpecificSettings)
                    }
                }.map { key ->
                    val isDependencySection = key.contains("dependencies")
                    // Priority -0.5 ranks these keys below items left at the default priority of
                    // 0. The insert handler is created only when a JSON-like walker exists for the
                    // scalar.
                    PrioritizedLookupElement.withPriority(
                        LookupElementBuilder.create(key)
                            .withTypeText(AmperBundle.message("completion.platform.specific.settings", it))
                            .withIcon(
                                if (isDependencySection) AllIcons.Json.Array
                                else AllIcons.Json.Object
                            )
                            // match by section name, full key or the "@platform" qualifier
                            .withLookupStrings(key.let {
                                // For test-settings@X this gives test-settings, test-settings@X
                                // and @X. Typing the section name alone or just the qualifier then
                                // finds the item.
                                listOf(
                                    it.substring(0, it.indexOf('@')),
                                    it,
                                    it.substring(it.indexOf('@')),
                                )
                            })
                            .withInsertHandler(
                                JsonLikePsiWalker.getWalker(params.position.parent)?.let { walker ->
                                    JsonSchemaCompletionContributor.createPropertyInsertHandler(
                                        if (isDependencySection) JsonSchemaType._array else JsonSchemaType._object,
                                        "",
                                        emptyList(),
                                        walker,
                                        false
                                    )
                                }
                            ),
                        -0.5
                    )
                }
            })
        }
    }
}
