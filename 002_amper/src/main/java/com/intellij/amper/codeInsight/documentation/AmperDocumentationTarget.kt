/*
 * Quick documentation target whose Markdown body comes from a supplied function and is turned into
 * HTML asynchronously. The `presentation` string is only the popup title. The builder runs at most
 * once per instance, because `builtDoc` is lazy, and only when the documentation is actually
 * computed.
 */
package com.intellij.amper.codeInsight.documentation

import com.intellij.amper.icons.AmperIcons
import com.intellij.markdown.utils.MarkdownToHtmlConverter
import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.jetbrains.annotations.Nls

internal class AmperDocumentationTarget(
    val presentation: @Nls String,
    buildDoc: () -> String
) : DocumentationTarget {

    /**
     * Kotlin's default `lazy` is synchronized, so concurrent first reads run `buildDoc` only once.
     * If it throws, the value stays uninitialized and the next read tries again.
     */
    val builtDoc: String by lazy(buildDoc)

    override fun createPointer(): Pointer<out DocumentationTarget> {
        return Pointer.hardPointer(this)
    }

    override fun computePresentation(): TargetPresentation {
        return TargetPresentation.builder(presentation)
            .icon(AmperIcons.FileType)
            .presentation()
    }

    override fun computeDocumentation(): DocumentationResult {
        // The Markdown conversion and the first read of `builtDoc` happen inside the async block,
        // not in `computeDocumentation` itself.
        return DocumentationResult.asyncDocumentation {
            // With `absolutizeAnchorLinks`, relative links and anchors in the Markdown are
            // resolved against `BASE_URI`.
            val content = MarkdownToHtmlConverter(GFMFlavourDescriptor(absolutizeAnchorLinks = true))
                .convertMarkdownToHtml(builtDoc, BASE_URI)
            DocumentationResult.documentation(content)
        }
    }
}
