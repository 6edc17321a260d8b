// Stand-in for the IDE host's quick documentation helper: code in documentation, as HTML (not coloured here).
package com.intellij.lang.documentation

import com.intellij.lang.Language
import com.intellij.openapi.project.Project

object QuickDocHighlightingHelper {
    @JvmStatic
    fun appendStyledSignatureFragment(builder: StringBuilder, project: Project, language: Language, code: String): StringBuilder =
        builder.append(code.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
}
