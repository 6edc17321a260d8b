package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.asProperty
import com.intellij.amper.codeInsight.createProperty
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.diagnostics.AndroidVersionShouldBeAtLeastMinSdk

/**
 * QuickFix to move Android version greater or equals to minSdk used
 */
class AndroidVersionAtLeastMinSdkQuickFix(
    private val buildProblem: AndroidVersionShouldBeAtLeastMinSdk,
    ) : PsiUpdateModCommandAction<PsiElement>(buildProblem.element) {
    override fun getFamilyName(): String = AmperBundle.getMessage(
        "inspections.android.version.at.least.min.sdk.quickfix",
        buildProblem.versionProp.name,
        buildProblem.minSdkVersion.versionNumber
    )

    override fun invoke(
        context: ActionContext,
        element: PsiElement,
        updater: ModPsiUpdater,
    ) {
        /**
         * The fix copy value from new property (to not build value) and set it into leave one
         */
        val prop = element.createProperty("android", buildProblem.minSdkVersion.versionNumber.toString())

        // Both !! throw if the element is not a property with a value.
        val objectToDelete = element.asProperty!!.valueElement!!
        val objectToCopy = prop!!.asProperty!!.valueElement!!

        // Only the value is swapped, so the original key stays in place.
        objectToDelete.replace(objectToCopy)
    }
}
