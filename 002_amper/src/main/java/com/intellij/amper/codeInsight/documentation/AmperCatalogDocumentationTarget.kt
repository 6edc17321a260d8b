/*
 * Builds quick documentation for a resolved version-catalog entry. The title comes from the
 * element the documentation was requested on, and the body is the target element's text,
 * highlighted as TOML. Navigation goes to the target element when it can be navigated to. The
 * instance keeps both PSI elements directly, so nothing is resolved again after construction.
 */
package com.intellij.amper.codeInsight.documentation

import com.intellij.amper.icons.AmperIcons
import com.intellij.lang.documentation.QuickDocHighlightingHelper
import com.intellij.model.Pointer
import com.intellij.platform.backend.documentation.DocumentationContent
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.DocumentationTarget
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import org.toml.lang.TomlLanguage

internal class AmperCatalogDocumentationTarget(
    private val originalElement: PsiElement,
    private val targetElement: PsiElement,
) : DocumentationTarget {

    override fun createPointer(): Pointer<out DocumentationTarget> {
        // A hard pointer dereferences to this same instance, so the two stored PSI elements are
        // reused as they are rather than looked up again.
        return Pointer.hardPointer(this)
    }

    override fun computePresentation(): TargetPresentation {
        // The provider passes the element under the caret here, so the title shows the text the
        // user pointed at, for example a `$libs...` reference.
        val name = originalElement.text
        return TargetPresentation.builder(name)
            .icon(AmperIcons.FileType)
            .presentation()
    }

    override fun getNavigatable(): Navigatable? {
        // Returns null when the target is not Navigatable, and then no navigation is offered.
        return targetElement as? Navigatable
    }

    override fun computeDocumentation(): DocumentationResult {
        return DocumentationResult.documentation(DocumentationContent.content(StringBuilder().apply {
            append("<div class='definition'><pre>")
            // The target text is always highlighted with TOML rules, whatever language the target
            // element is in.
            QuickDocHighlightingHelper.appendStyledSignatureFragment(
                this,
                targetElement.project,
                TomlLanguage,
                targetElement.text,
            )
            append("</pre></div>")
        }.toString()))
    }

    override fun computeDocumentationHint(): String {
        return targetElement.text
    }
}
