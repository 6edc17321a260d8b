package com.intellij.amper.codeInsight.markers

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo
import com.intellij.psi.PsiElement
import javax.swing.Icon

/** A settings gutter marker; the "overrides" and "overridden" markers of one line merge. */
class AmperMergeableLineMarkerInfo(
    element: PsiElement,
    icon: Icon,
    tooltip: String,
    navHandler: GutterIconNavigationHandler<PsiElement>,
) : MergeableLineMarkerInfo<PsiElement>(element, icon, { tooltip }, navHandler) {
    override fun canMergeWith(info: MergeableLineMarkerInfo<*>): Boolean = info is AmperMergeableLineMarkerInfo
}
