// Stand-in for the IDE host's Markdown helper: Markdown to HTML by the Markdown library (org.intellij.markdown).
package com.intellij.markdown.utils

import org.intellij.markdown.flavours.MarkdownFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.LinkMap
import org.intellij.markdown.parser.MarkdownParser
import java.net.URI

class MarkdownToHtmlConverter(private val flavour: MarkdownFlavourDescriptor) {
    /** The HTML of [markdownText]; links are resolved against [server] (a page URL). */
    fun convertMarkdownToHtml(markdownText: String, server: String? = null): String {
        val tree = MarkdownParser(flavour).buildMarkdownTreeFromString(markdownText)
        val providers = flavour.createHtmlGeneratingProviders(LinkMap.buildLinkMap(tree, markdownText), server?.let(::URI))
        return HtmlGenerator(markdownText, tree, providers, false).generateHtml()
    }
}
