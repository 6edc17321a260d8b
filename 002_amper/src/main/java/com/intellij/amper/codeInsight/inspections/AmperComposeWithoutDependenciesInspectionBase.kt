/*
 * Warns when an Amper module file turns Compose on but none of its dependency sections names a
 * Compose catalog entry or a local module or template. The concrete inspection visits each module
 * file, collects its dependency sections and its compose settings blocks, and passes each block to
 * the base check. The check reads values through JSON-like walkers for either YAML or the Amper
 * language, gathers dependency names from list-shaped and object-shaped sections, and registers a
 * warning with a quick fix on the setting's name.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.findAllDependenciesProperties
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

/**
 * Warns when `compose` is enabled but no dependency section declares a Compose or local dependency.
 */
open class AmperComposeWithoutDependenciesInspectionBase : LocalInspectionTool() {

    protected fun checkForComposeWithoutDeps(
        composeProperty: PropertyWrapper,
        holder: ProblemsHolder,
        dependencySections: List<PropertyWrapper>,
    ) {
        val file = holder.file
        if (hasApply(file)) return

        val value = composeProperty.valueElement
        // Compose counts as enabled in either the shorthand form, where the value is the string
        // enabled, or the object form, where the enabled property's raw text is true; for example
        // `compose: enabled` and `compose: { enabled: true }` both pass.
        val isEnabled = value?.stringValue() == "enabled" ||
                value?.objectProperties()?.find { it.name == "enabled" }?.valueElement?.text == "true"
        if (!isEnabled) return

        // A single matching name in any one section suppresses the warning. With an empty section
        // list, none() is true, so the warning fires.
        if (dependencySections.none { hasMatchingDependency(it) }) {
            holder.registerProblem(
                composeProperty.nameElement!!,
                AmperBundle.message("inspections.compose.no.dependencies"),
                ProblemHighlightType.WARNING,
                AddComposeDependenciesFix(),
            )
        }
    }

    /**
     * The walker is chosen from the element itself or, for a leaf token, from its parent. Any
     * other PSI gets null, which makes stringValue and objectProperties return null as well.
     */
    private fun walkerFor(element: PsiElement): JsonLikePsiWalker? {
        val leaf = element as? LeafPsiElement
        return when {
            element is YAMLPsiElement || leaf?.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
            element is AmperElement || leaf?.parent is AmperElement -> AmperJsonLikePsiWalker
            else -> null
        }
    }

    /**
     * This yields unquoted text only when the adapter reports a string literal, so a number or
     * boolean value gives null.
     */
    private fun PsiElement.stringValue(): String? = walkerFor(this)?.createValueAdapter(this)
        ?.takeIf { it.isStringLiteral }?.delegate?.text?.let(StringUtil::unquoteString)

    private fun PsiElement.objectProperties(): List<PropertyWrapper>? =
        walkerFor(this)?.createValueAdapter(this)?.asObject?.propertyList?.map { PropertyWrapper(it) }

    // A string's value, a reference or invocation argument of the Amper language, else the parent property's name.
    private fun PsiElement.valueName(): String? = getDependencyText()

    private fun PsiElement.dependencyName(): String? {
        val properties = objectProperties()
        // An array element that is a one-entry object, such as a dependency with options, takes
        // its name from that entry's own element first. Otherwise the element's own value name is
        // used.
        return if (properties?.size == 1) {
            properties[0].ownElement.valueName() ?: valueName()
        } else {
            valueName()
        }
    }

    private fun hasMatchingDependency(section: PropertyWrapper): Boolean {
        val value = section.valueElement
        // Names are taken from both shapes a section can have: array elements, and each property
        // of an object section. For example, a list item `$compose.foundation` yields
        // "$compose.foundation", which matches.
        val names = buildList {
            value?.let { walkerFor(it)?.createValueAdapter(it) }?.asArray?.elements
                ?.mapNotNull { it.delegate.dependencyName() }
                ?.let { addAll(it) }
            value?.objectProperties()?.map(PropertyWrapper::ownElement)
                ?.mapNotNull { it.valueName() }
                ?.let { addAll(it) }
        }
        return names.any(::isMatchingDependency)
    }

    // Compose catalog entries, or references to local modules and templates
    private fun isMatchingDependency(name: String) =
        name.startsWith("\$compose.")
                || name.startsWith(".")
                || name.endsWith(".yaml")
                || name.endsWith(".amper")
}

/**
 * Checks `settings.compose` (also `settings@...`) of module files against all their dependency sections, YAML
 * or the Amper language.
 */
class AmperComposeWithoutDependenciesInspection : AmperComposeWithoutDependenciesInspectionBase() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
        override fun visitFile(file: PsiFile) {
            // Dependency sections are gathered once per file and shared by every compose block
            // that is checked.
            if (!file.isAmperModuleFile()) return
            val dependencySections = file.findAllDependenciesProperties()
            file.settingsBlocks("compose").forEach { checkForComposeWithoutDeps(it, holder, dependencySections) }
        }
    }
}
