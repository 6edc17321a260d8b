package com.intellij.amper.lang

import com.intellij.amper.lang.AmperElementTypes.AT
import com.intellij.amper.lang.AmperElementTypes.BLOCK_COMMENT
import com.intellij.amper.lang.AmperElementTypes.BOOLEAN
import com.intellij.amper.lang.AmperElementTypes.COMMA
import com.intellij.amper.lang.AmperElementTypes.DOT
import com.intellij.amper.lang.AmperElementTypes.EQ
import com.intellij.amper.lang.AmperElementTypes.IDENTIFIER
import com.intellij.amper.lang.AmperElementTypes.LBRACE
import com.intellij.amper.lang.AmperElementTypes.LINE_COMMENT
import com.intellij.amper.lang.AmperElementTypes.LPARENTH
import com.intellij.amper.lang.AmperElementTypes.NUMBER
import com.intellij.amper.lang.AmperElementTypes.RBRACE
import com.intellij.amper.lang.AmperElementTypes.RPARENTH
import com.intellij.amper.lang.AmperElementTypes.STRING
import com.intellij.lexer.LexerBase
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

/**
 * Splits Amper text into tokens. Line breaks are plain whitespace; a string ends at its closing
 * quote or, unterminated, at the end of its line; a block comment without its end runs to the end
 * of the text. Identifiers may start with `$` (`$libs`).
 */
class AmperLexer : LexerBase() {
    private var buffer: CharSequence = ""
    private var end = 0
    private var start = 0
    private var tokenEnd = 0
    private var type: IElementType? = null

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        end = endOffset
        tokenEnd = startOffset
        advance()
    }

    override fun getState() = 0
    override fun getTokenType() = type
    override fun getTokenStart() = start
    override fun getTokenEnd() = tokenEnd
    override fun getBufferSequence() = buffer
    override fun getBufferEnd() = end

    override fun advance() {
        start = tokenEnd
        if (start >= end) {
            type = null
            return
        }
        val c = buffer[start]
        val next = if (start + 1 < end) buffer[start + 1] else ' '
        var i = start + 1
        fun skipWhile(condition: (Char) -> Boolean) {
            while (i < end && condition(buffer[i])) i++
        }
        type = when {
            c.isWhitespace() -> TokenType.WHITE_SPACE.also { skipWhile(Char::isWhitespace) }
            c == '/' && next == '/' -> LINE_COMMENT.also { skipWhile { it != '\n' } }
            c == '/' && next == '*' -> BLOCK_COMMENT.also {
                i = buffer.indexOf("*/", start + 2).let { close -> if (close < 0 || close + 2 > end) end else close + 2 }
            }
            c == '"' -> STRING.also {
                while (i < end && buffer[i] != '"' && buffer[i] != '\n') i += if (buffer[i] == '\\' && i + 1 < end) 2 else 1
                if (i < end && buffer[i] == '"') i++
            }
            c.isDigit() || c == '-' && next.isDigit() -> NUMBER.also {
                skipWhile(Char::isDigit)
                if (i + 1 < end && buffer[i] == '.' && buffer[i + 1].isDigit()) {
                    i++
                    skipWhile(Char::isDigit)
                }
            }
            c == '$' || Character.isJavaIdentifierStart(c) -> {
                skipWhile(Character::isJavaIdentifierPart)
                if (buffer.substring(start, i) in setOf("true", "false")) BOOLEAN else IDENTIFIER
            }
            else -> PUNCTUATION[c] ?: TokenType.BAD_CHARACTER
        }
        tokenEnd = i
    }

    private companion object {
        val PUNCTUATION = mapOf('{' to LBRACE, '}' to RBRACE, '(' to LPARENTH, ')' to RPARENTH, '=' to EQ, ',' to COMMA, '.' to DOT, '@' to AT)
    }
}
