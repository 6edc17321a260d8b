/*
 * Puts gutter markers on Amper module YAML files that link property values to the values they
 * override or that override them. All markers are built in the slow pass. It reads the module tree
 * for the file and, for each scalar property, asks the refiner which earlier values that property
 * replaces. It then checks the value leaves among the given elements for later overrides. Markers
 * are mergeable, so markers on one line can be combined.
 */
package com.intellij.amper.codeInsight.markers

import com.intellij.amper.AmperBundle
import com.intellij.amper.getAmperProjectContext
import com.intellij.amper.isAmperModuleLikeFile
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.getPrecedingValuesSequence
import com.intellij.amper.codeInsight.search.getFirstAmperValueOverride
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo
import com.intellij.icons.AllIcons
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.firstLeaf
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.frontend.api.DefaultTrace
import org.jetbrains.amper.frontend.diagnostics.readAmperModuleTree
import org.jetbrains.amper.frontend.diagnostics.helpers.collectScalarPropertiesWithOwners
import org.jetbrains.amper.frontend.messages.extractPsiElementOrNull
import org.jetbrains.amper.frontend.tree.ScalarValue
import org.jetbrains.amper.frontend.tree.single
import org.jetbrains.amper.problems.reporting.NoopProblemReporter
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

internal class AmperLineMarkerProvider() : LineMarkerProvider {
    /**
     * All markers are computed in [collectSlowLineMarkers].
     */
    override fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>? = null

    /**
     * A missing project context or module tree stops the whole pass, so the overridden markers for
     * the given elements are skipped too.
     */
    override fun collectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<in LineMarkerInfo<*>>) {
        // The file is taken from the first element that has one. Anything other than an Amper
        // module or template file in YAML produces no markers.
        val file = elements.firstNotNullOfOrNull { it.containingFile }?.takeIf {
            it.isAmperModuleLikeFile() && it is YAMLFile
        } ?: return
        val context = file.project.getAmperProjectContext() ?: return
        // Problems found while reading the tree go to the no-op reporter and are not reported
        // here.
        val (moduleTree, refiner) = readAmperModuleTree(NoopProblemReporter, context, file.virtualFile) ?: return

        // Mark properties whose value overrides values declared earlier
        moduleTree.collectScalarPropertiesWithOwners().forEach { (owner, prop) ->
            val refined = refiner.refineTree(owner, (prop.value as ScalarValue).contexts)
            // A property whose trace maps to no PSI gets no marker and is skipped before the tree
            // lookup.
            val propPsi = prop.kTrace.extractPsiElementOrNull() ?: return@forEach
            // The lookup is by key in the tree refined for the property's own contexts, so the
            // value's trace can list the values it replaced.
            val property = refined.single(prop.key)

            // Default traces are dropped so built-in defaults never count as overridden values.
            // For example, one earlier declaration plus a default yields one navigation target.
            val precedingPsi = (property?.value?.trace?.getPrecedingValuesSequence() ?: emptySequence())
                .filter { it.trace !is DefaultTrace }
                .mapNotNull { it.trace.extractPsiElementOrNull() }.toList()

            if (precedingPsi.isNotEmpty()) {
                // The marker is anchored on the property's first leaf, and its popup lists the
                // preceding PSI elements.
                result.add(getSuperLineMarkerInfo(propPsi, precedingPsi))
            }
        }

        // Mark property values (first leaf of the value) that are overridden elsewhere
        elements.mapNotNull { leaf ->
            (leaf as? LeafPsiElement)?.parent?.let { parentPropertyWrapper(it)?.takeIf { wp -> wp.valueElement?.firstChild == leaf } }
                ?.takeIf { parentProp -> parentProp.valueElement?.firstChild == leaf }
                ?.let { parentPropertyWrapper(leaf)?.ownElement }
        }.forEach {
            // Only a leaf that is the first child of its parent property's value element passes
            // the filter above. The returned list is empty when nothing overrides that value.
            result += getOverriddenMarkerInfo(it)
        }
    }

    private fun psiWalkerFor(psi: PsiElement): JsonLikePsiWalker? = when {
        // A leaf is matched by its parent's type, so a token inside YAML or Amper PSI gets the
        // same walker; other PSI gets none.
        psi is YAMLPsiElement || (psi is LeafPsiElement && psi.parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
        psi is AmperElement || (psi is LeafPsiElement && psi.parent is AmperElement) -> AmperJsonLikePsiWalker
        else -> null
    }

    /**
     * Returns null when no walker fits or the walker finds no parent property adapter.
     */
    private fun parentPropertyWrapper(psi: PsiElement): PropertyWrapper? = PropertyWrapper(psiWalkerFor(psi)?.getParentPropertyAdapter(psi) ?: return null)

    private fun getSuperLineMarkerInfo(origin: PsiElement, overridden: List<PsiElement>): AmperMergeableLineMarkerInfo {
        return AmperMergeableLineMarkerInfo(
            origin.firstLeaf(),
            AllIcons.Gutter.ImplementingMethod,
            AmperBundle.message("gutter.override.marker.name"),
            SuperDeclarationPopupHandler(origin.firstLeaf(), overridden)
        )
    }

    /**
     * Returns an empty list, not null, when the element has no enclosing property or no override
     * is found, so the caller can add the result directly.
     */
    fun getOverriddenMarkerInfo(keyValueElement: PsiElement): List<MergeableLineMarkerInfo<*>> {
        val element = parentPropertyWrapper(keyValueElement)?.ownElement ?: return emptyList()
        if (getFirstAmperValueOverride(element) == null) return emptyList()

        return listOf(
            AmperMergeableLineMarkerInfo(
                keyValueElement.firstLeaf(),
                AllIcons.Gutter.ImplementedMethod,
                AmperBundle.message("gutter.overridden.marker.name"),
                OverrideDeclarationPopupHandler
            )
        )
    }
}
