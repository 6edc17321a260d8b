// The start, gutter markers and go to implementation: runs the registered line-marker providers of a file's
// language and clicks each marker, and the registered definitions searches, as the host's editor does.
package com.intellij.amper.example

import com.intellij.codeInsight.daemon.LineMarkerInfo
import com.intellij.codeInsight.daemon.LineMarkerProvider
import com.intellij.codeInsight.daemon.MergeableLineMarkerInfo
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.search.searches.DefinitionsScopedSearch
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import java.awt.Component
import java.awt.event.MouseEvent
import java.nio.file.Path

private val lineMarkerProviders = ExtensionPointName<LineMarkerProvider>("com.intellij.codeInsight.lineMarkerProvider")

/**
 * Prints the gutter markers of [file] (`path:line: element` and their tooltips; those of a line that merge show as
 * one icon) and the targets a click on each offers. Markers on elements of other files are not drawn.
 */
fun markers(file: Path): Int = withFile(file) { project, psiFile ->
    val elements = SyntaxTraverser.psiTraverser(psiFile).postOrderDfsTraversal()
    val markers = mutableListOf<LineMarkerInfo<*>>()
    lineMarkerProviders.descriptors.zip(lineMarkerProviders.extensionList).filter { it.first.attributes["language"] == psiFile.language.id }
        .forEach { (_, provider) -> elements.mapNotNullTo(markers, provider::getLineMarkerInfo); provider.collectSlowLineMarkers(elements, markers) }
    val lines = markers.filter { it.element.containingFile == psiFile }.groupBy { location(project, it.element) }
    if (lines.isEmpty()) println("No markers")
    for ((where, infos) in lines.entries.sortedBy { it.value.first().element.textRange.startOffset }) {
        val merged = infos.size > 1 && infos.all { a -> infos.all { b -> a is MergeableLineMarkerInfo && b is MergeableLineMarkerInfo && a.canMergeWith(b) } }
        println("$where: " + infos.joinToString(if (merged) " + " else " | ") { it.lineMarkerTooltip.toString() } + if (merged) " (one icon)" else "")
        @Suppress("UNCHECKED_CAST")
        infos.forEach { (it as LineMarkerInfo<PsiElement>).navigationHandler?.navigate(MouseEvent(object : Component() {}, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false), it.element) }
    }
    0
} ?: 1

/** Prints where go to implementation leads from the property at [offset] of [file]: what the registered definitions searches find. */
fun implementations(file: Path, offset: Int): Int = withFile(file) { project, psiFile ->
    val element = psiFile.findElementAt(offset)?.let { JsonLikePsiWalker.getWalker(psiFile)?.getParentPropertyAdapter(it)?.delegate }
        ?: return@withFile 1.also { println("No property at offset $offset") }
    val found = DefinitionsScopedSearch.search(element).findAll()
    println("Implementations of ${location(project, element)}:" + if (found.isEmpty()) " none" else "")
    found.forEach { println("    ${location(project, it)}") }
    0
} ?: 1
