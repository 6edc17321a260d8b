/*
 * Opens a navigation popup listing the given overridden elements when the gutter icon of the
 * origin element is clicked.
 */
package com.intellij.amper.codeInsight.markers

import com.intellij.amper.AmperBundle
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.codeInsight.navigation.PsiTargetNavigator
import com.intellij.psi.PsiElement
import java.awt.event.MouseEvent

class SuperDeclarationPopupHandler(
    private val origin: PsiElement,
    private val overridden: List<PsiElement>,
) : GutterIconNavigationHandler<PsiElement> {
    override fun navigate(e: MouseEvent, element: PsiElement?) {
        // Clicks reported for any element other than origin are ignored.
        if (element != origin) return

        val navigator = PsiTargetNavigator(overridden)

        with(navigator) { navigate(e, AmperBundle.message("gutter.override.marker.name"), origin.project) }
    }
}
