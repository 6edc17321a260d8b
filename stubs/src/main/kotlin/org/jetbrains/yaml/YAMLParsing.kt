// Stand-in for the IDE host's YAML plug-in: the lexer and the indentation-based parser.
package org.jetbrains.yaml

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.TokenListLexer
import com.intellij.psi.tree.IElementType
import org.jetbrains.yaml.YAMLElementTypes as E
import org.jetbrains.yaml.YAMLTokenTypes as T

/**
 * Tokens per line: INDENT (leading spaces), EOL, keys (a scalar followed by ": "), plain and quoted
 * scalars, flow brackets, `- `, comments; the lines of a `|`/`>` block scalar are tokens of the
 * indicator's type.
 */
internal class YAMLLexer : TokenListLexer() {
    private fun separator(i: Int) = i >= end || buffer[i] == ' ' || buffer[i] == '\t' || buffer[i] == '\n' || buffer[i] == '\r'
    private fun newline(i: Int) = i < end && (buffer[i] == '\n' || buffer[i] == '\r' && i + 1 < end && buffer[i + 1] == '\n')
    private fun colonAt(i: Int, flow: Boolean) = i < end && buffer[i] == ':' && (separator(i + 1) || flow && buffer[i + 1] in ",[]{}")
    private fun spaces(from: Int): Int {
        var i = from
        while (i < end && (buffer[i] == ' ' || buffer[i] == '\t')) i++
        return i
    }

    override fun tokenize(from: Int) {
        var p = from
        var lineStart = from
        var atLineStart = true
        var flow = 0
        var keyColumn = -1
        var blockScalar: IElementType? = null
        var blockOwner = 0
        while (p < end) {
            val c = buffer[p]
            if (newline(p)) {
                emit(T.EOL, p)
                p += if (c == '\r') 2 else 1
                lineStart = p
                atLineStart = true
                keyColumn = -1
                blockScalar?.let { p = blockLines(p, blockOwner, it); lineStart = p }
                blockScalar = null
                continue
            }
            if (atLineStart) {
                atLineStart = false
                var q = p
                while (q < end && buffer[q] == ' ') q++
                if (q > p) emit(T.INDENT, p)
                else if (flow == 0 && (buffer.startsWith("---", p) || buffer.startsWith("...", p)) && separator(p + 3)) {
                    emit(if (c == '-') T.DOCUMENT_MARKER else T.DOCUMENT_END, p)
                    q = p + 3
                }
                p = q
                continue
            }
            val start = p
            when {
                c == ' ' || c == '\t' -> { emit(T.WHITESPACE, p); p = spaces(p) }
                c == '#' -> {
                    emit(T.COMMENT, p)
                    while (p < end && !newline(p)) p++
                }
                c == '{' || c == '[' -> { emit(if (c == '{') T.LBRACE else T.LBRACKET, p++); flow++ }
                c == '}' || c == ']' -> { emit(if (c == '}') T.RBRACE else T.RBRACKET, p++); flow = maxOf(0, flow - 1) }
                c == ',' && flow > 0 -> emit(T.COMMA, p++)
                c == '-' && flow == 0 && separator(p + 1) -> emit(T.SEQUENCE_MARKER, p++)
                colonAt(p, flow > 0) -> emit(T.COLON, p++)
                (c == '|' || c == '>') && flow == 0 -> {
                    blockScalar = if (c == '|') T.SCALAR_LIST else T.SCALAR_TEXT
                    blockOwner = if (keyColumn >= 0) keyColumn else spaces(lineStart) - lineStart
                    emit(blockScalar, p++)
                    while (p < end && buffer[p] in "+-0123456789") p++
                }
                // A doubled `''` inside a single-quoted scalar ends the token here, and the second
                // quote starts a new quoted token. The YAML plug-in's lexer reads `''` as one
                // escaped quote inside the same scalar.
                c == '"' || c == '\'' -> {
                    p++
                    while (p < end && buffer[p] != c) p += if (c == '"' && buffer[p] == '\\') 2 else 1
                    p = minOf(p + 1, end)
                    val key = colonAt(spaces(p), flow > 0)
                    if (key) keyColumn = start - lineStart
                    emit(if (key) T.SCALAR_KEY else if (c == '"') T.SCALAR_DSTRING else T.SCALAR_STRING, start)
                }
                else -> {
                    // Anchors, aliases and tags (`&a`, `*a`, `!t`) reach this branch and become
                    // TEXT, or SCALAR_KEY when a colon follows. The YAML plug-in's lexer gives
                    // each of them a token of its own.
                    while (p < end && !newline(p) && !colonAt(p, flow > 0) &&
                        !(buffer[p] == '#' && (buffer[p - 1] == ' ' || buffer[p - 1] == '\t')) && !(flow > 0 && buffer[p] in ",[]{}")) p++
                    val key = colonAt(p, flow > 0)
                    while (p > start + 1 && (buffer[p - 1] == ' ' || buffer[p - 1] == '\t')) p--
                    if (key) keyColumn = start - lineStart
                    emit(if (key) T.SCALAR_KEY else T.TEXT, start)
                }
            }
        }
    }

    /** The lines of a block scalar: blank, or indented more than [owner]; trailing blank lines stay outside. */
    private fun blockLines(from: Int, owner: Int, type: IElementType): Int {
        var p = from
        while (p < end) {
            val text = spaces(p)
            val blank = text >= end || newline(text)
            if (blank) {
                var lineBegin = p
                var next = text
                while (next < end && newline(next)) {
                    lineBegin = next + if (buffer[next] == '\r') 2 else 1
                    next = spaces(lineBegin)
                }
                if (next >= end || next - lineBegin <= owner) break
            } else if (text - p <= owner) break
            if (text > p) emit(T.INDENT, p)
            p = text
            if (!blank) {
                emit(type, p)
                while (p < end && !newline(p)) p++
            }
            if (p < end) {
                emit(T.EOL, p)
                p += if (buffer[p] == '\r') 2 else 1
            }
        }
        return p
    }
}

/** Builds documents, block mappings and sequences by the columns of their keys and `-` markers. */
internal class YAMLParser : PsiParser {
    private lateinit var b: PsiBuilder
    private val type: IElementType? get() = b.tokenType

    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        b = builder
        val file = b.mark()
        do document() while (!b.eof())
        file.done(root)
        return b.treeBuilt
    }

    private fun column(): Int = b.currentOffset.let { it - (b.originalText.lastIndexOf('\n', it - 1) + 1) }
    private fun startsValue(t: IElementType?) =
        t == T.SEQUENCE_MARKER || t == T.SCALAR_KEY || t == T.LBRACE || t == T.LBRACKET || t == T.SCALAR_LIST || t == T.SCALAR_TEXT ||
            t == T.SCALAR_STRING || t == T.SCALAR_DSTRING || t == T.TEXT
    private fun skipLines() {
        while (type == T.EOL || type == T.INDENT) b.advanceLexer()
    }
    /** Looks past line breaks: stays past them when [test] holds at the token after them, else goes back. */
    private inline fun pastLines(test: () -> Boolean): Boolean {
        val next = b.mark()
        skipLines()
        return test().also { if (it) next.drop() else next.rollbackTo() }
    }
    private fun unexpected() {
        val text = b.tokenText
        val m = b.mark()
        b.advanceLexer()
        m.error("Unexpected '$text'")
    }

    private fun document() {
        val doc = b.mark()
        if (type == T.DOCUMENT_MARKER) b.advanceLexer()
        var hasValue = false
        while (!b.eof() && type != T.DOCUMENT_MARKER) {
            when {
                type == T.EOL || type == T.INDENT -> b.advanceLexer()
                type == T.DOCUMENT_END -> {
                    b.advanceLexer()
                    skipLines()
                    break
                }
                !startsValue(type) -> unexpected()
                hasValue -> b.mark().also { value(-1) }.error("A document holds one value")
                else -> { value(-1); hasValue = true }
            }
        }
        doc.done(E.DOCUMENT)
    }

    /** A value at the current token; [owner] is the column of the key or `-` it belongs to. */
    private fun value(owner: Int) {
        when (type) {
            T.SEQUENCE_MARKER -> blockSequence(column())
            T.SCALAR_KEY -> blockMapping(column())
            T.LBRACE -> flowMapping()
            T.LBRACKET -> flowSequence()
            T.SCALAR_LIST, T.SCALAR_TEXT -> blockScalar()
            T.SCALAR_STRING, T.SCALAR_DSTRING -> b.mark().also { b.advanceLexer() }.done(E.SCALAR_QUOTED_STRING)
            T.TEXT -> plainScalar(owner)
            else -> unexpected()
        }
    }

    /** Parses a value on the same line, or on the next lines when it starts right of [owner]. */
    private fun nestedValue(owner: Int, sequenceAtOwner: Boolean) {
        if (type != T.EOL && type != T.INDENT) {
            if (startsValue(type)) value(owner)
            return
        }
        if (pastLines { startsValue(type) && (column() > owner || sequenceAtOwner && type == T.SEQUENCE_MARKER && column() == owner) }) value(owner)
    }

    private fun blockMapping(column: Int) = block(E.MAPPING, T.SCALAR_KEY, column) {
        val kv = b.mark()
        b.advanceLexer()
        if (type == T.COLON) b.advanceLexer() else b.error("':' expected")
        if (!b.eof()) nestedValue(column, true)
        kv.done(E.KEY_VALUE_PAIR)
    }

    private fun blockSequence(column: Int) = block(E.SEQUENCE, T.SEQUENCE_MARKER, column) {
        val item = b.mark()
        b.advanceLexer()
        if (!b.eof()) nestedValue(column, false)
        item.done(E.SEQUENCE_ITEM)
    }

    /** Entries while the next line starts with [first] at [column]. */
    private inline fun block(elementType: IElementType, first: IElementType, column: Int, entry: () -> Unit) {
        val m = b.mark()
        var isEntry = true
        while (true) {
            if (isEntry) entry()
            var isText = false
            val more = pastLines {
                isEntry = type == first && column() == column
                // Plain text among the keys of a mapping (a key being typed) stays in the mapping, followed by an error.
                isText = first == T.SCALAR_KEY && type == T.TEXT && column() == column
                isEntry || isText
            }
            if (!more) break
            if (isText) plainScalar(column).also { b.error("':' expected") }
        }
        m.done(elementType)
    }

    private fun plainScalar(owner: Int) {
        val m = b.mark()
        b.advanceLexer()
        while (type == T.EOL && pastLines { type == T.TEXT && column() > owner }) b.advanceLexer()
        m.done(E.SCALAR_PLAIN_VALUE)
    }

    private fun blockScalar() {
        val scalarType = type
        val m = b.mark()
        b.advanceLexer()
        while (pastLines { type == scalarType }) b.advanceLexer()
        m.done(if (scalarType == T.SCALAR_LIST) E.SCALAR_LIST_VALUE else E.SCALAR_TEXT_VALUE)
    }

    private fun flowKeyValue() {
        val kv = b.mark()
        b.advanceLexer()
        if (type == T.COLON) b.advanceLexer()
        if (pastLines { startsValue(type) }) value(-1)
        kv.done(E.KEY_VALUE_PAIR)
    }

    private fun flowMapping() = flow(E.HASH, T.RBRACE) { if (type == T.SCALAR_KEY) flowKeyValue() else value(-1) }

    private fun flowSequence() = flow(E.ARRAY, T.RBRACKET) {
        val item = b.mark()
        if (type == T.SCALAR_KEY) b.mark().also { flowKeyValue() }.done(E.HASH) else value(-1)
        item.done(E.SEQUENCE_ITEM)
    }

    private inline fun flow(elementType: IElementType, closing: IElementType, entry: () -> Unit) {
        val m = b.mark()
        b.advanceLexer()
        while (!b.eof() && type != closing && type != T.DOCUMENT_MARKER) {
            when {
                type == T.EOL || type == T.INDENT || type == T.COMMA -> b.advanceLexer()
                startsValue(type) -> entry()
                else -> unexpected()
            }
        }
        if (type == closing) b.advanceLexer() else b.error("'${if (closing == T.RBRACE) '}' else ']'}' expected")
        m.done(elementType)
    }
}
