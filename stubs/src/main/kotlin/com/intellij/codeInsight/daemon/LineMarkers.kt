// Stand-in for the IDE host's gutter markers: providers registered as `codeInsight.lineMarkerProvider` (per
// language) give markers on elements; clicking one calls its navigation handler with the marker's element.
package com.intellij.codeInsight.daemon

import com.intellij.psi.PsiElement
import java.awt.event.MouseEvent
import javax.swing.Icon

interface LineMarkerProvider {
    fun getLineMarkerInfo(element: PsiElement): LineMarkerInfo<*>?
    fun collectSlowLineMarkers(elements: List<PsiElement>, result: MutableCollection<in LineMarkerInfo<*>>) {}
}

fun interface GutterIconNavigationHandler<T : PsiElement> {
    fun navigate(e: MouseEvent, element: T?)
}

open class LineMarkerInfo<T : PsiElement>(
    val element: T,
    val icon: Icon,
    private val tooltipProvider: com.intellij.util.Function<in T, String>?,
    val navigationHandler: GutterIconNavigationHandler<T>?,
) {
    val lineMarkerTooltip: String? get() = tooltipProvider?.`fun`(element)
}

/** Markers on one line that can merge with each other show as one icon with a popup. */
abstract class MergeableLineMarkerInfo<T : PsiElement>(
    element: T, icon: Icon, tooltipProvider: com.intellij.util.Function<in T, String>?, navHandler: GutterIconNavigationHandler<T>?,
) : LineMarkerInfo<T>(element, icon, tooltipProvider, navHandler) {
    abstract fun canMergeWith(info: MergeableLineMarkerInfo<*>): Boolean
}
