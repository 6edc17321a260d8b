/*
 * Adds or updates a `compose` block with `enabled: true` under `settings` in a YAML or
 * Amper-syntax module file. `invoke` first builds the `compose` element: either an edited copy of
 * the existing block or a newly generated one. It then puts that element, or a new top-level
 * `settings` wrapping it, into the file. Last, it normalizes top-level whitespace. `removeEq`
 * strips the `=` that the generator leaves in front of values that become blocks. `addAfterLast`
 * inserts the line breaks and indentation needed before an appended property.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.asProperty
import com.intellij.amper.codeInsight.createProperty
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.objectProperties
import com.intellij.amper.codeInsight.topLevelValues
import com.intellij.amper.codeInsight.inspections.fixupTopLevelWhitespace
import com.intellij.amper.langImpl.adapter.AmperSyntaxAdapter
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.childrenOfType
import com.intellij.psi.util.lastLeaf
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.YAMLUtil
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile

/**
 * Enables Compose by setting `settings.compose.enabled` to `true`.
 *
 * If the top-level `settings` already has a `compose` object with properties, that object is replaced
 * by a copy of it with `enabled: true` set. Otherwise a new `compose` property with `enabled` is created.
 * If there is no top-level `settings` with a value, a new `settings` property is added at the top level.
 */
internal class EnableComposeFix(element: PsiElement) : PsiUpdateModCommandAction<PsiElement>(element) {
    override fun getFamilyName(): @IntentionFamilyName String {
        return AmperBundle.message("intentions.enable.compose.name")
    }

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        // Lookups run on the file from `originalFile`, while every edit goes through
        // `updater.getWritable` or through detached copies and generated elements.
        val targetFile = element.containingFile.originalFile
        val foundSettings = targetFile.findTopLevelProperty("settings")
        // A `settings` key that has no value counts as missing here, so the rest of `invoke` takes
        // the "create settings" path.
        val settingsProperty = foundSettings?.takeIf { it.valueElement != null }
        // a `settings` key without a value is removed and recreated below
        if (settingsProperty == null) foundSettings?.ownElement?.let { updater.getWritable(it).delete() }
        val isYaml = targetFile is YAMLFile
        // `singleOrNull` yields null when there are zero or several `compose` keys, and
        // `lastOrNull` yields null for a `compose` with no properties. In all these cases a fresh
        // `compose` is generated below instead of a copy.
        val composeEnabledProperty = settingsProperty?.valueElement?.objectProperties?.singleOrNull { it.name == "compose" }?.let { composeProperty ->
            composeProperty.valueElement?.objectProperties?.lastOrNull()?.let {
                // The copy is detached from the file, so these edits change nothing visible until
                // the copy replaces the original `compose` further down.
                composeProperty.ownElement.copy().also { property ->
                    val copiedProperties = property.asProperty!!.valueElement!!.objectProperties!!
                    val lastComposeProperty = copiedProperties.last()
                    // add enabled: true to compose
                    val enabledProperty = targetFile.createProperty("enabled", "true")!!

                    // If `enabled` appears twice, nothing matches and a new `enabled: true` is
                    // appended after the last property.
                    val existingEnabled = copiedProperties.singleOrNull { it.name == "enabled" }
                    if (existingEnabled?.valueElement != null) {
                        // Only the value is swapped for the generated `true`, which keeps the
                        // existing key and its position.
                        val replacement = enabledProperty.asProperty!!.valueElement!!
                        existingEnabled.valueElement!!.replace(replacement)
                    } else {
                        // put our compose.enabled after the last property
                        val parent = lastComposeProperty.ownElement.parent
                        addAfterLast(isYaml, parent, targetFile.project, lastComposeProperty, enabledProperty)
                        // A valueless `enabled` key is dropped after the new one is appended, so
                        // only one `enabled` remains.
                        existingEnabled?.ownElement?.delete()
                    }
                }
            }
        } ?: (if (isYaml) {
            // In YAML the property is generated straight from the text pair `compose` and
            // `enabled`.
            targetFile.createProperty("compose", "enabled")
        } else {
            // `foo` is a placeholder value. It is replaced by the block that holds a generated
            // `enabled: true`, and then the `=` before it is removed.
            targetFile.createProperty("compose", "foo").also {
                it?.asProperty?.valueElement?.replace(targetFile.createProperty("enabled", "true")!!.parent)
                it?.let { newComposeProperty -> removeEq(newComposeProperty) }
            }
        })!!

        if (settingsProperty == null) {
            // Uses the same placeholder-then-replace scheme as `compose`, with the `compose`
            // element's parent as the new value.
            val newSettingsProperty = targetFile.createProperty("settings", "foo")!!
            newSettingsProperty.asProperty?.valueElement?.replace(composeEnabledProperty.parent)
            removeEq(newSettingsProperty)

            // If the file has no top-level value, no `settings` is inserted anywhere.
            val lastTopLevelValue = targetFile.topLevelValues.lastOrNull()

            if (lastTopLevelValue != null) {
                val writableTopLevelValue = updater.getWritable(lastTopLevelValue)
                val topProps = writableTopLevelValue.objectProperties
                val lastProp = topProps?.lastOrNull()
                if (lastProp == null) {
                    // Looks like either we have `{ }`, or no object at top-level at all
                    val lastLeaf = writableTopLevelValue.lastLeaf()
                    // For `{ }` the property goes before the closing brace. When the last leaf is
                    // not `}`, the anchor passed is null.
                    writableTopLevelValue.addBefore(
                        newSettingsProperty,
                        lastLeaf.takeIf { it.text == "}" }
                    )
                } else {
                    addAfterLast(isYaml, writableTopLevelValue, targetFile.project, lastProp, newSettingsProperty)
                }
            }
        } else {
            val writableSettingsProps = updater.getWritable(settingsProperty.ownElement)
            val settingsValueElement = writableSettingsProps.asProperty?.valueElement

            // The rebuilt `compose` takes the place of the old one, so that there are not two
            // `compose` keys. Only the first match is replaced.
            val composeProperty = settingsValueElement?.objectProperties?.firstOrNull { it.name == "compose" }
            // `lastProperty` decides where a new `compose` goes when `settings` has properties but
            // none named `compose`.
            var lastProperty = settingsValueElement?.objectProperties?.lastOrNull()
            if (composeProperty != null) {
                updater.getWritable(composeProperty.ownElement).replace(composeEnabledProperty)
            } else if (lastProperty == null) {
                if (settingsValueElement is LeafPsiElement) {
                    // A bare `:` or `=` leaf means the key has nothing after its separator, so the
                    // block is added right after it. Any other leaf value, such as a scalar, is
                    // replaced by the block.
                    if (settingsValueElement.text == ":" || settingsValueElement.text == "=") {
                        // `foo:` or a non-braced amper key
                        writableSettingsProps.addAfter(composeEnabledProperty.parent, settingsValueElement)
                    } else {
                        settingsValueElement.replace(composeEnabledProperty.parent)
                    }
                } else if (settingsValueElement != null) {
                    // Looks like an empty `{ }` block
                    val lastLeaf = settingsValueElement.lastLeaf()
                    // Keeps the new `compose` inside the braces by inserting it before `}`.
                    settingsValueElement.addBefore(composeEnabledProperty, lastLeaf.takeIf { it.text == "}" })
                }
            } else {
                // YAML inserts relative to the `settings` property itself, while Amper syntax
                // inserts into its value block.
                val adaptedParentElement = if (isYaml) writableSettingsProps else settingsValueElement
                addAfterLast(isYaml, adaptedParentElement!!, targetFile.project, lastProperty, composeEnabledProperty)
            }
        }

        // Runs after all insertions, so that blank lines between top-level entries are normalized
        // once.
        fixupTopLevelWhitespace(updater.getWritable(targetFile))
    }

    /**
     * Removes only the first direct child `=` and a whitespace leaf right before it. An element
     * with no `=` is left unchanged.
     */
    private fun removeEq(element: PsiElement) {
        element.childrenOfType<LeafPsiElement>().firstOrNull { it.text == "=" }?.let { eq ->
            val whitespace = eq.prevSibling as? PsiWhiteSpace
            whitespace?.delete()
            eq.delete()
        }
    }

    /**
     * Returns the inserted property wrapped by `asProperty`, or null if insertion yields nothing
     * or the result is not a property.
     */
    private fun addAfterLast(
        isYaml: Boolean,
        writableParent: PsiElement,
        project: Project,
        lastProp: PropertyWrapper,
        propertyToAdd: PsiElement
    ): PropertyWrapper? {
        // Under a YAML document the indent is 0. Elsewhere it is the column of the last property.
        // For example, a last property at column 2 gets an EOL, then an indent of 2, then the new
        // property.
        val baseIndent = if (writableParent.parent is YAMLDocument) 0 else YAMLUtil.getIndentToThisElement(lastProp.ownElement)
        if (isYaml) {
            var anchor: PsiElement? = lastProp.ownElement
            // At document level an extra EOL is added, which leaves a blank line between top-level
            // entries.
            if (writableParent.parent is YAMLDocument) {
                anchor = writableParent.addAfter(YAMLElementGenerator.getInstance(project).createEol(), anchor)
            }
            anchor = writableParent.addAfter(YAMLElementGenerator.getInstance(project).createEol(), anchor)
            if (baseIndent > 0) {
                anchor = writableParent.addAfter(
                    YAMLElementGenerator.getInstance(project).createIndent(baseIndent),
                    anchor,
                )
            }
            // Each `addAfter` returns the inserted element, so the anchor moves forward and keeps
            // the EOL, the indent and the property in order.
            return writableParent.addAfter(
                propertyToAdd,
                anchor,
            )?.asProperty
        } else {
            // At file level, two EOLs are added at the end. Inside a block, one EOL is added
            // right after its last property.
            val newEol = writableParent.addBefore(
                AmperSyntaxAdapter.createEol(
                    project, if (writableParent is PsiFile) 2 else 1
                ),
                if (writableParent is PsiFile) null else lastProp.ownElement.nextSibling
            )
            // The property follows the inserted EOL, so it starts on a new line.
            return writableParent.addAfter(
                propertyToAdd,
                newEol,
            )?.asProperty
        }
    }
}
