/*
 * Flags Android SDK version properties whose string value carries an "android-" prefix, and offers
 * to replace the value with the bare version. The concrete inspection visits each module-like file
 * and gathers the android blocks of its settings with settingsBlocks. It passes every property in
 * them to checkAndroidVersion, which registers a weak warning carrying a ReplaceValueQuickFix.
 * Each PSI read picks the YAML walker or the Amper walker by element type, and a leaf token counts
 * when its parent has that type.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.createProperty
import com.intellij.amper.codeInsight.isSettings
import com.intellij.amper.codeInsight.objectProperties
import com.intellij.amper.codeInsight.topLevelValues
import com.intellij.amper.isAmperModuleLikeFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

open class AmperAndroidVersionsInspectionBase : LocalInspectionTool() {
    /**
     * Example: minSdk: "android-21" unquotes to android-21 and loses the prefix to give 21, and
     * the warning's fix writes 21. A value "21" gets no warning, and a value that is not a string
     * literal gives null and is skipped.
     */
    protected fun checkAndroidVersion(property: PropertyWrapper, holder: ProblemsHolder) {
        if (property.name !in ANDROID_KEYS) {
            return
        }
        val psiValue = property.valueElement ?: return
        val rawValue = when {
            psiValue is YAMLPsiElement ||
            psiValue is LeafPsiElement && psiValue.parent is YAMLPsiElement ->
                YamlJsonPsiWalker.INSTANCE.createValueAdapter(psiValue)
            psiValue is AmperElement ||
            psiValue is LeafPsiElement && psiValue.parent is AmperElement ->
                AmperJsonLikePsiWalker.createValueAdapter(psiValue)
            else -> null
        }?.takeIf { it.isStringLiteral }?.let { StringUtil.unquoteString(it.delegate.text)  }
        if (rawValue != null) {
            val hasPrefix = rawValue.startsWith(ANDROID_PREFIX)
            val rawVersion = if (hasPrefix) rawValue.removePrefix(ANDROID_PREFIX) else rawValue
            if (hasPrefix) {
                // The problem marks the whole property, while the fix rewrites only its value
                // element.
                holder.registerProblem(
                    property.ownElement,
                    AmperBundle.message("inspections.android.sdk.deprecated.prefix"),
                    ProblemHighlightType.WEAK_WARNING,
                    *arrayOf(LocalQuickFix.from(ReplaceValueQuickFix(psiValue, rawVersion))).filterNotNull().toTypedArray()
                )
            }
        }
    }

    private class ReplaceValueQuickFix(e: PsiElement, private val valText: String) : PsiUpdateModCommandAction<PsiElement>(e) {
        override fun getFamilyName(): String = AmperBundle.message("inspections.android.quickfix.name")
        /**
         * Finds the property owning the old value, then builds a throwaway property with
         * createProperty that holds valText. Only that property's value is copied over the old
         * one; its key "android" never enters the file.
         */
        override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
            val adapter = when {
                element is YAMLPsiElement ||
                element is LeafPsiElement && element.parent is YAMLPsiElement ->
                    YamlJsonPsiWalker.INSTANCE.getParentPropertyAdapter(element)
                element is AmperElement ||
                element is LeafPsiElement && element.parent is AmperElement ->
                    AmperJsonLikePsiWalker.getParentPropertyAdapter(element)
                else -> null
            }?.let { PropertyWrapper(it) }
           // The !! makes the action fail if createProperty returns null.
           val prop = createProperty(element, "android", valText)!!
            // If no owning property is found, the safe call skips the whole replacement and the
            // file stays unchanged.
            adapter?.valueElement?.replace(
                when {
                    prop is YAMLPsiElement ||
                    prop is LeafPsiElement && prop.parent is YAMLPsiElement ->
                        YamlJsonPsiWalker.INSTANCE.getParentPropertyAdapter(prop)
                    prop is AmperElement ||
                    prop is LeafPsiElement && prop.parent is AmperElement ->
                        AmperJsonLikePsiWalker.getParentPropertyAdapter(prop)
                    else -> null
                }?.let { PropertyWrapper(it) }
                    ?.takeIf { it.ownElement == prop }
                    ?.valueElement!!
            )
        }
    }

    companion object {
        private const val ANDROID_PREFIX = "android-"
        /**
         * Only these keys are checked; any other property in an android block is ignored.
         */
        private val ANDROID_KEYS = hashSetOf("compileSdk", "minSdk", "maxSdk", "targetSdk")
    }
}

/**
 * Checks the properties of `settings.android` (also `settings@...` and `test-settings`) in module and template
 * files, YAML or the Amper language.
 */
class AmperAndroidVersionsInspection : AmperAndroidVersionsInspectionBase() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
        override fun visitFile(file: PsiFile) {
            // Only visitFile is overridden, so each file is checked once as a whole, and a file
            // that is not module-like is skipped.
            if (!file.isAmperModuleLikeFile()) return
            file.settingsBlocks("android")
                .flatMap { it.valueElement?.objectProperties.orEmpty() }.forEach { checkAndroidVersion(it, holder) }
        }
    }
}

/** The [name] blocks (`android`, `compose`) of the file's `settings` and `test-settings`, also qualified ones. */
internal fun PsiFile.settingsBlocks(name: String): List<PropertyWrapper> =
    topLevelValues.flatMap { it.objectProperties.orEmpty() }.filter { it.isSettings }
        .flatMap { it.valueElement?.objectProperties.orEmpty() }.filter { it.name == name }
