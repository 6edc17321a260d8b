/*
 * Handles clicks on a gutter icon by finding the YAML or Amper property that encloses the clicked
 * element. It then opens the platform's go-to-implementation popup for that property's own
 * element.
 */
package com.intellij.amper.codeInsight.markers

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler
import com.intellij.codeInsight.navigation.GotoImplementationHandler
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import java.awt.event.MouseEvent

object OverrideDeclarationPopupHandler : GutterIconNavigationHandler<PsiElement> {
    override fun navigate(e: MouseEvent, element: PsiElement?) {
        val handler = GotoImplementationHandler()
        if (element == null) return
        // The walker is chosen by the element's language; for elements of any other kind the click
        // does nothing.
        val walker =
            when (element) {
                is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                is LeafPsiElement if element.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                is AmperElement -> AmperJsonLikePsiWalker
                is LeafPsiElement if element.parent is AmperElement -> AmperJsonLikePsiWalker
                else -> null
            }

        // Nothing is shown when no enclosing property is found or it has no element of its own.
        walker
            ?.getParentPropertyAdapter(element)
            ?.let { PropertyWrapper(it) }
            ?.ownElement
            ?.let {
                // The message is shown when navigation is unavailable during indexing.
                handler.navigateToImplementations(
                    it,
                    e,
                    AmperBundle.message("notification.dumb.mode.navigation.to.overriding.methods"),
                )
            }
    }
}
