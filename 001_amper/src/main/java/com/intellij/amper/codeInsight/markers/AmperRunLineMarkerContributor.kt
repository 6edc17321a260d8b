package com.intellij.amper.codeInsight.markers

import com.intellij.execution.lineMarker.ExecutorAction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.psi.PsiElement

/**
 * The run icon on the product type of an application module (e.g. `product: jvm/app`): the run
 * actions, which run what the producers make of the module file there.
 */
class AmperRunLineMarkerContributor : AmperRunLineMarkerContributorBase() {
    override fun getRunActions(element: PsiElement): List<AnAction> =
        if (getProductTypeString(element)?.endsWith("/app") == true) ExecutorAction.getActions(0).toList() else emptyList()
}
