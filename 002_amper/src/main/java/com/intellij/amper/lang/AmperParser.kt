/*
 * Builds the PSI tree of an Amper file by recursive descent over the token stream of a PsiBuilder.
 * parse opens one file marker and keeps calling elementOrError until end of input. element picks
 * contextual, property or value from the current token and one token of lookahead. braces calls
 * back into elementOrError, so nesting follows brace depth. Every routine reads from the one
 * shared builder and closes its markers in the order it opened them. Each call that reports
 * success has consumed at least one token, and a rejected token is consumed as an error, so the
 * loops always advance.
 */
package com.intellij.amper.lang

import com.intellij.amper.lang.AmperElementTypes.AT
import com.intellij.amper.lang.AmperElementTypes.BOOLEAN
import com.intellij.amper.lang.AmperElementTypes.COMMA
import com.intellij.amper.lang.AmperElementTypes.CONTEXTUAL_STATEMENT
import com.intellij.amper.lang.AmperElementTypes.CONTEXT_BLOCK
import com.intellij.amper.lang.AmperElementTypes.CONTEXT_NAME
import com.intellij.amper.lang.AmperElementTypes.DOT
import com.intellij.amper.lang.AmperElementTypes.EQ
import com.intellij.amper.lang.AmperElementTypes.IDENTIFIER
import com.intellij.amper.lang.AmperElementTypes.INVOCATION_EXPRESSION
import com.intellij.amper.lang.AmperElementTypes.LBRACE
import com.intellij.amper.lang.AmperElementTypes.LITERAL
import com.intellij.amper.lang.AmperElementTypes.LPARENTH
import com.intellij.amper.lang.AmperElementTypes.NUMBER
import com.intellij.amper.lang.AmperElementTypes.OBJECT
import com.intellij.amper.lang.AmperElementTypes.PROPERTY
import com.intellij.amper.lang.AmperElementTypes.RBRACE
import com.intellij.amper.lang.AmperElementTypes.REFERENCE_EXPRESSION
import com.intellij.amper.lang.AmperElementTypes.RPARENTH
import com.intellij.amper.lang.AmperElementTypes.STRING
import com.intellij.amper.lang.AmperElementTypes.STRING_LITERAL
import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType

/**
 * A file, like the inside of braces, is a run of elements with no separator:
 * - a property `key = value` or `key { ... }` (key an identifier or a string),
 * - context names `@a @b` before one element (a contextual statement) or before braces (a context block),
 * - a value as a collection item: a string, number or boolean literal, a reference `a.b.c`,
 *   an invocation `name(value, ...)`, or braces, which may follow a reference (`jvmApp { ... }`).
 * A token that starts no element becomes an error element and parsing goes on after it.
 */
class AmperParser : PsiParser {
    /**
     * The file marker opens before the first token and closes with root after the last, so every
     * node built below becomes its child.
     */
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val file = builder.mark()
        while (!builder.eof()) elementOrError(builder)
        file.done(root)
        return builder.treeBuilt
    }

    /**
     * Tries one element. When none starts here, exactly one token is consumed and wrapped as an
     * error. E.g. for `= 1`, the '=' becomes "Unexpected '='" and the next pass parses 1 as a
     * literal item.
     */
    private fun elementOrError(b: PsiBuilder) {
        if (element(b)) return
        val error = b.mark()
        // The text is read before advancing, because afterwards tokenText belongs to the next
        // token.
        val text = b.tokenText
        b.advanceLexer()
        error.error("Unexpected '$text'")
    }

    /**
     * Returns false only from the value branch; the contextual and property branches always
     * consume at least one token.
     */
    private fun element(b: PsiBuilder): Boolean {
        val type = b.tokenType
        when {
            // A key counts only when '=' or '{' follows it. So `a = 1` is a property, while `a.b {
            // }` goes to value as a reference-typed object and a lone string becomes an item.
            type == AT -> contextual(b)
            (type == IDENTIFIER || type == STRING) && b.lookAhead(1).let { it == EQ || it == LBRACE } -> property(b)
            else -> return value(b)
        }
        return true
    }

    /**
     * A missing name after '@' only records an error, leaving '@' alone in its CONTEXT_NAME. If no
     * element follows the names, the error is placed without consuming, so unless input has ended
     * the caller's loop reports that token again as unexpected.
     */
    private fun contextual(b: PsiBuilder) {
        val marker = b.mark()
        while (b.tokenType == AT) {
            val name = b.mark()
            b.advanceLexer()
            expect(b, IDENTIFIER, "Context name expected")
            name.done(CONTEXT_NAME)
        }
        if (b.tokenType == LBRACE) {
            braces(b)
            marker.done(CONTEXT_BLOCK)
        } else {
            if (!element(b)) b.error("Property expected")
            marker.done(CONTEXTUAL_STATEMENT)
        }
    }

    /**
     * Called only when '=' or '{' follows the key, so after skipping the key one of them is
     * current. '{' is wrapped in OBJECT so that `key { }` has the same value shape as `key = { }`;
     * a missing value leaves only key and '=' in the node.
     */
    private fun property(b: PsiBuilder) {
        val marker = b.mark()
        b.advanceLexer()
        if (b.tokenType == EQ) {
            b.advanceLexer()
            if (!value(b)) b.error("Value expected")
        } else {
            val value = b.mark()
            braces(b)
            value.done(OBJECT)
        }
        marker.done(PROPERTY)
    }

    /** `{ element* }` */
    private fun braces(b: PsiBuilder) {
        // Precondition: the current token is '{', consumed unchecked. Reading stops at '}' or end
        // of input, where the missing brace is reported.
        b.advanceLexer()
        while (!b.eof() && b.tokenType != RBRACE) elementOrError(b)
        expect(b, RBRACE, "'}' expected")
    }

    private fun value(b: PsiBuilder): Boolean {
        // Opened before the dispatch so each branch can close it with its own type; the else
        // branch drops it without consuming, letting callers try something else or report at the
        // same spot.
        val marker = b.mark()
        when (b.tokenType) {
            STRING -> b.advanceLexer().also { marker.done(STRING_LITERAL) }
            NUMBER, BOOLEAN -> b.advanceLexer().also { marker.done(LITERAL) }
            LBRACE -> braces(b).also { marker.done(OBJECT) }
            IDENTIFIER if b.lookAhead(1) == LPARENTH -> {
                b.advanceLexer()
                b.advanceLexer()
                // Arguments continue only while a comma follows each one, and ')' is checked
                // first. E.g. `f(1, x)`: after 1 the comma is skipped, after x the ')' stops the
                // loop. A trailing comma in `f(1,)` also ends cleanly.
                while (b.tokenType != RPARENTH && value(b) && b.tokenType == COMMA) b.advanceLexer()
                expect(b, RPARENTH, "')' expected")
                marker.done(INVOCATION_EXPRESSION)
            }
            IDENTIFIER -> {
                b.advanceLexer()
                marker.done(REFERENCE_EXPRESSION)
                var reference = marker
                while (b.tokenType == DOT) {
                    // precede wraps the reference built so far, so `a.b.c` nests as ((a).b).c with
                    // the qualifier as first child; a missing name after '.' leaves an error
                    // inside.
                    reference = reference.precede()
                    b.advanceLexer()
                    expect(b, IDENTIFIER, "Name expected")
                    reference.done(REFERENCE_EXPRESSION)
                }
                if (b.tokenType == LBRACE) {
                    // The OBJECT starts at the reference, which becomes its first child, the child
                    // constructorReference reads.
                    val obj = reference.precede()
                    braces(b)
                    obj.done(OBJECT)
                }
            }
            else -> {
                marker.drop()
                return false
            }
        }
        return true
    }

    private fun expect(b: PsiBuilder, type: IElementType, message: String) {
        // On a mismatch, the error is recorded at the current position and the token is left for
        // the caller's loop.
        if (b.tokenType == type) b.advanceLexer() else b.error(message)
    }
}
