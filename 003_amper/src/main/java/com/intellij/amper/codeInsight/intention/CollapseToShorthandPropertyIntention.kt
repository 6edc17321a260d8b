/*
 * Collapses a one-entry YAML mapping under an Amper property back into its shorthand scalar form.
 * findExpansionToCollapse acts as both the applicability test and the source of the edit: it
 * returns the mapping to replace and the scalar text to put there. invoke turns that text into a
 * parsed YAML value, swaps it in for the mapping, then tidies the whitespace between the colon and
 * the new value.
 */
package com.intellij.amper.codeInsight.intention

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.schema.resolveAmperType
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.Presentation
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.intellij.psi.util.siblings
import org.jetbrains.amper.frontend.types.SchemaType
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.YAMLTokenTypes
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping

class CollapseToShorthandPropertyIntention : PsiUpdateModCommandAction<PsiElement>(PsiElement::class.java) {

    override fun getFamilyName(): String = AmperBundle.message("intention.collapse.shorthand.form")

    /**
     * Low priority keeps this optional rewrite below other actions offered at the same spot.
     */
    override fun getPresentation(context: ActionContext, element: PsiElement): Presentation? {
        return Presentation.of(familyName).withPriority(PriorityAction.Priority.LOW)
    }

    override fun isElementApplicable(element: PsiElement, context: ActionContext): Boolean {
        return findExpansionToCollapse(element) != null
    }

    /**
     * Try looking for `mapping: { name: value }`, where name matches the name
     * of booleanShorthand or secondaryShorthand in associated declaration.
     */
    private fun findExpansionToCollapse(element: PsiElement): Pair<YAMLMapping, String>? {
        if (element !is YAMLKeyValue) return null
        val mapping = element.parent as? YAMLMapping ?: return null
        // Only a single-entry mapping qualifies, because replacing the mapping would drop any
        // sibling key.
        if (mapping.keyValues.size != 1) return null

        val property = mapping.parent as? YAMLKeyValue ?: return null
        // The shorthand names come from the schema declaration of the enclosing property's
        // resolved object type, so properties of any other schema type are never collapsed.
        val objectType = property.resolveAmperType()?.schemaType as? SchemaType.ObjectType ?: return null

        // `property: { booleanShorthand: true }` can be written as `property: booleanShorthand`.
        if (element.keyText == objectType.declaration.booleanShorthand?.name) {
            // A boolean shorthand collapses only when its value text is exactly true: `property: {
            // enabled: true }` becomes `property: enabled`. Any other value falls through to the
            // secondary check.
            if (element.valueText == "true") return mapping to element.keyText
        }

        // `property: { secondaryShorthand: value }` can be written as `property: value`.
        if (element.keyText == objectType.declaration.secondaryShorthand?.name) {
            // The value text is used verbatim, and a missing or empty value makes the entry
            // non-collapsible.
            return mapping to ((element.value?.text ?: "").takeIf { it.isNotEmpty() } ?: return null)
        }
        return null
    }

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        val (mappingToCollapse, expansion) = findExpansionToCollapse(element) ?: return
        // A key-value with a placeholder key is generated only to get a parsed YAML value node for
        // the text.
        val yamlKeyValue = YAMLElementGenerator.getInstance(context.project()).createYamlKeyValue("key", expansion)
        val newValue = yamlKeyValue.value ?: return
        val replacedValue = updater.getWritable(mappingToCollapse).replace(newValue)
        // Walks backwards from the new value toward, but not including, the colon, so the value
        // ends up on the key's line.
        replacedValue.siblings(forward = false, withSelf = false)
            .takeWhile { it.elementType != YAMLTokenTypes.COLON }
            .forEach { deleteIfNewline(it, updater) }
    }

    private fun deleteIfNewline(element: PsiElement, updater: ModPsiUpdater) {
        // Only whitespace holding a line break is deleted, so spaces after the colon remain.
        if (element.text.isBlank()) {
            if (element.text.contains("\n")) {
                updater.getWritable(element).delete()
            }
        }
    }
}
