// Stand-in for the IDE host's TOML plug-in: the lexer and the parser.
package org.toml.lang.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.TokenListLexer
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import org.toml.lang.psi.TomlElementTypes as T

/**
 * Keys are read as bare keys, dots and strings; after `=` and inside arrays a run of value
 * characters is a boolean or a number (dates included). Whitespace includes line breaks.
 */
internal class TomlLexer : TokenListLexer() {
    override fun tokenize(from: Int) {
        var p = from
        val nesting = ArrayList<Char>()
        var value = false
        while (p < end) {
            val c = buffer[p]
            val start = p
            when {
                c.isWhitespace() -> {
                    while (p < end && buffer[p].isWhitespace()) if (buffer[p++] == '\n' && nesting.isEmpty()) value = false
                    emit(TokenType.WHITE_SPACE, start)
                }
                c == '#' -> {
                    while (p < end && buffer[p] != '\n') p++
                    emit(T.COMMENT, start)
                }
                c == '"' || c == '\'' -> {
                    val multiline = buffer.startsWith(if (c == '"') "\"\"\"" else "'''", p)
                    p += if (multiline) 3 else 1
                    while (p < end && !(if (multiline) buffer.startsWith(buffer.subSequence(start, start + 3), p) else buffer[p] == c || buffer[p] == '\n'))
                        p += if (c == '"' && buffer[p] == '\\') 2 else 1
                    if (p < end && buffer[p] != '\n') p += if (multiline) 3 else 1
                    p = minOf(p, end)
                    emit(if (c == '"') (if (multiline) T.MULTILINE_BASIC_STRING else T.BASIC_STRING)
                        else if (multiline) T.MULTILINE_LITERAL_STRING else T.LITERAL_STRING, start)
                }
                c in "=.,[]{}" -> {
                    p++
                    when (c) {
                        '=' -> value = true
                        ',' -> value = nesting.lastOrNull() == '['
                        '[' -> if (value) nesting += '['
                        '{' -> { nesting += '{'; value = false }
                        ']', '}' -> if (nesting.lastOrNull() == (if (c == ']') '[' else '{')) {
                            nesting.removeLast()
                            value = nesting.lastOrNull() == '['
                        }
                    }
                    emit(when (c) { '=' -> T.EQ; '.' -> T.DOT; ',' -> T.COMMA; '[' -> T.L_BRACKET; ']' -> T.R_BRACKET; '{' -> T.L_CURLY; else -> T.R_CURLY }, start)
                }
                value -> {
                    while (p < end && (buffer[p].isLetterOrDigit() || buffer[p] in "_+-.:")) p++
                    if (p == start) p++
                    val text = buffer.substring(start, p)
                    emit(if (text == "true" || text == "false") T.BOOLEAN else if (p - start == 1 && !c.isLetterOrDigit()) TokenType.BAD_CHARACTER else T.NUMBER, start)
                }
                else -> {
                    while (p < end && (buffer[p].isLetterOrDigit() || buffer[p] == '_' || buffer[p] == '-')) p++
                    if (p == start) p++
                    emit(if (p - start == 1 && !(c.isLetterOrDigit() || c == '_' || c == '-')) TokenType.BAD_CHARACTER else T.BARE_KEY, start)
                }
            }
        }
    }
}

/** A file of key-values and tables; a table takes the key-values up to the next `[`. */
internal class TomlParser : PsiParser {
    private lateinit var b: PsiBuilder
    private val type: IElementType? get() = b.tokenType
    private val keyStart get() = type == T.BARE_KEY || type == T.BASIC_STRING || type == T.LITERAL_STRING

    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        b = builder
        val file = b.mark()
        while (!b.eof()) if (type == T.L_BRACKET) table() else entry()
        file.done(root)
        return b.treeBuilt
    }

    private fun entry() = if (keyStart) keyValue() else b.mark().also { b.advanceLexer() }.error("Key or table expected")

    private fun expect(token: IElementType, text: String) = if (type == token) b.advanceLexer() else b.error("'$text' expected")

    /**
     * A `[[name]]` header gives errors here: the first `[` opens a table with a missing key, the
     * second opens another table, and the second `]` is reported as "Key or table expected". The
     * TOML plug-in parses such a header as an array table.
     */
    private fun table() {
        val table = b.mark()
        val header = b.mark()
        b.advanceLexer()
        key()
        expect(T.R_BRACKET, "]")
        header.done(T.TABLE_HEADER)
        while (!b.eof() && type != T.L_BRACKET) entry()
        table.done(T.TABLE)
    }

    private fun keyValue() {
        val kv = b.mark()
        key()
        expect(T.EQ, "=")
        value()
        kv.done(T.KEY_VALUE)
    }

    private fun key() {
        val key = b.mark()
        while (true) {
            if (!keyStart) {
                b.error("Key expected")
                break
            }
            b.mark().also { b.advanceLexer() }.done(T.KEY_SEGMENT)
            if (type != T.DOT) break
            b.advanceLexer()
        }
        key.done(T.KEY)
    }

    private fun value() {
        when (type) {
            T.L_BRACKET -> list(T.ARRAY, T.R_BRACKET, "]") { type != T.COMMA && type != T.R_BRACKET && value() == Unit }
            T.L_CURLY -> list(T.INLINE_TABLE, T.R_CURLY, "}") { keyStart && keyValue() == Unit }
            T.NUMBER, T.BOOLEAN, in T.STRINGS -> b.mark().also { b.advanceLexer() }.done(T.LITERAL)
            else -> b.error("Value expected")
        }
    }

    /** Items separated by commas (a trailing one allowed) up to [closing]; [item] is false when no item starts. */
    private inline fun list(elementType: IElementType, closing: IElementType, text: String, item: () -> Boolean) {
        val m = b.mark()
        b.advanceLexer()
        while (!b.eof() && type != closing && item()) if (type == T.COMMA) b.advanceLexer() else break
        expect(closing, text)
        m.done(elementType)
    }
}
