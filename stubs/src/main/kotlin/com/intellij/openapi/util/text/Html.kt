// Stand-in for the IDE host's HTML builders, used for tooltips.
package com.intellij.openapi.util.text

import javax.swing.Icon

open class HtmlChunk private constructor(private val html: String) {
    class Element(val tag: String, val inner: String = "") : HtmlChunk("<$tag>$inner</$tag>")

    override fun toString() = html

    companion object {
        @JvmStatic fun p() = Element("p")
        /**
         * The icon argument is ignored here and only the tag with its id is written, unlike the
         * library, whose chunk keeps the icon so that it can be drawn.
         */
        @JvmStatic fun icon(id: String, icon: Icon): HtmlChunk = HtmlChunk("<icon src=\"$id\"/>")
        @JvmStatic fun text(text: String): HtmlChunk = HtmlChunk(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
    }
}

class HtmlBuilder {
    private val html = StringBuilder()

    fun append(text: String) = append(HtmlChunk.text(text))
    fun append(chunk: HtmlChunk) = apply { html.append(chunk) }
    fun nbsp() = apply { html.append("&nbsp;") }
    fun wrapWith(element: HtmlChunk.Element) = HtmlChunk.Element(element.tag, element.inner + html)
    override fun toString() = html.toString()
}
