package com.intellij.amper.codeInsight.completion

import com.intellij.amper.isAmperFile
import com.intellij.amper.isAmperPluginFile
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.Lookup

/**
 * Keeps the lookup open when typing '/' or '.' in Amper files.
 */
class AmperCompletionFilter : CharFilter() {
    override fun acceptChar(c: Char, prefixLength: Int, lookup: Lookup?): Result? {
        val file = lookup?.psiFile ?: return null
        if (!file.isAmperFile()) return null
        if (c == '/') return Result.ADD_TO_PREFIX
        return if (c == '.') {
            // Inside a placeholder '${' in an Amper-plugin file, the dot is not added to the prefix.
            if (file.isAmperPluginFile() && lookup.psiElement?.text?.contains("\${") == true) {
                null
            } else {
                // For usual Amper-files lookup should continue after '.'
                Result.ADD_TO_PREFIX
            }
        } else null
    }
}
