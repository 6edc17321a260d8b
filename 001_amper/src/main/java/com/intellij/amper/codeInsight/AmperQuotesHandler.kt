package com.intellij.amper.codeInsight

import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.lang.AmperStringLiteral
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement

// in Amper files, quotes the inserted value outside of string literals when it isn't a plain dotted identifier;
// extraHandling then runs after the quotes are inserted
fun LookupElementBuilder.withAmperQuotesHandler(
    context: PsiElement,
    insertedString: String,
    extraHandling: (InsertionContext, LookupElement) -> Unit = { _, _ -> }
): LookupElementBuilder {
    return if (context.language is AmperLanguage) {
        withInsertHandler { ic, lookupItem ->
            // if inside an actual string literal, the quotation is already automatic and the target string will be parsed
            // if inside an invocation, quotes are not always necessary, but here we don't easily skip them
            if (ic.file.findElementAt(ic.startOffset)?.parent !is AmperStringLiteral) {
                // "$libs.foo" is checked as "libs" and "foo" and stays unquoted; "libs.foo-bar"
                // fails on "foo-bar" and gets quoted.
                val stringToInsert = insertedString.removePrefix("$")
                // quote the whole thing if any segment of the reference is not an identifier
                // for a reference like libs['foo'] it's still one segment, so we quote the whole thing
                // for a reference like libs.foo-bar, it must be quoted as a whole
                if (stringToInsert.split('.').any { !StringUtil.isJavaIdentifier(it) }) {
                    ic.document.insertString(ic.startOffset, "\"")
                    ic.document.insertString(ic.tailOffset, "\"")
                    // Runs only when quotes were added, so the module( wrapping happens only when
                    // quoting happens.
                    extraHandling(ic, lookupItem)
                }
            }
        }
    } else this
}
