// Stand-in for the IDE host's parsing machinery: parser definitions found in plugin.xml, the
// PsiBuilder that turns a lexer's tokens and the parser's markers into a tree, and node creation.
package com.intellij.lang

import com.intellij.lexer.Lexer
import com.intellij.psi.TokenType
import com.intellij.psi.impl.source.tree.CompositeElement
import com.intellij.psi.impl.source.tree.ErrorElement
import com.intellij.psi.impl.source.tree.FileElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.impl.source.tree.PsiCommentImpl
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

class LanguageParserDefinitions private constructor() : LanguageExtension<ParserDefinition>("com.intellij.lang.parserDefinition") {
    companion object {
        @JvmField val INSTANCE = LanguageParserDefinitions()
    }
}

/** Creates tree nodes: whitespace and comment leaves by the language's token sets, file nodes by type. */
object ASTFactory {
    /**
     * Unlike the host's ASTFactory, this one neither lets a type that is an ILeafElementType make
     * its own leaf nor asks a language's own AST factory; it picks the leaf class only from
     * TokenType.WHITE_SPACE and the parser definition's token sets.
     */
    @JvmStatic
    fun leaf(type: IElementType, text: CharSequence): LeafPsiElement {
        val definition = LanguageParserDefinitions.INSTANCE.forLanguage(type.language)
        return when {
            type == TokenType.WHITE_SPACE || definition?.whitespaceTokens?.contains(type) == true -> PsiWhiteSpaceImpl(type, text)
            definition?.commentTokens?.contains(type) == true -> PsiCommentImpl(type, text)
            else -> LeafPsiElement(type, text)
        }
    }

    /**
     * A type that is an ICompositeElementType does not create its own node here, as it does in the
     * host; every other type gets a FileElement when it is a file type and a plain
     * CompositeElement otherwise.
     */
    @JvmStatic
    fun composite(type: IElementType): CompositeElement = if (type is IFileElementType) FileElement(type) else CompositeElement(type)
}

/**
 * Hidden tokens (whitespace, comments) are skipped; a done marker leaves hidden tokens at its end
 * outside, and the root takes every token, so the tree's text is the whole input.
 */
internal class PsiBuilderImpl(definition: ParserDefinition, lexer: Lexer, private val text: CharSequence) : PsiBuilder {
    private val types = ArrayList<IElementType>()
    private val starts = ArrayList<Int>()
    private val hidden = TokenSet.orSet(definition.whitespaceTokens, definition.commentTokens)
    private val productions = ArrayList<Any>()
    private var index = 0

    init {
        lexer.start(text)
        while (true) {
            types += lexer.tokenType ?: break
            starts += lexer.tokenStart
            lexer.advance()
        }
        if (starts.isNotEmpty()) starts[0] = 0
        starts += text.length
        skipHidden()
    }

    private inner class StartMarker(var start: Int) : PsiBuilder.Marker {
        var type: IElementType? = null
        var errorMessage: String? = null

        override fun precede(): PsiBuilder.Marker = StartMarker(start).also { productions.add(position(), it) }
        override fun drop() { productions.removeAt(position()) }
        override fun rollbackTo() {
            index = start
            val position = position()
            while (productions.size > position) productions.removeLast()
        }
        override fun done(type: IElementType) {
            this.type = type
            var end = index
            val floor = when (val previous = productions.last()) { is StartMarker -> previous.start; else -> (previous as DoneMarker).end }
            while (end > floor && types[end - 1] in hidden) end--
            productions += DoneMarker(end)
        }
        override fun error(message: String) { errorMessage = message; done(TokenType.ERROR_ELEMENT) }

        fun position() = productions.indexOfFirst { it === this }
    }

    private class DoneMarker(val end: Int)

    private fun skipHidden() {
        while (index < types.size && types[index] in hidden) index++
    }

    override fun getOriginalText() = text
    override fun getTokenType(): IElementType? = types.getOrNull(index)
    override fun getTokenText(): String? = if (eof()) null else text.substring(starts[index], starts[index + 1])
    override fun getCurrentOffset() = starts[index]
    override fun advanceLexer() {
        if (!eof()) index++
        skipHidden()
    }
    override fun eof() = index >= types.size
    override fun lookAhead(steps: Int): IElementType? {
        var i = index
        repeat(steps) {
            i++
            while (i < types.size && types[i] in hidden) i++
        }
        return types.getOrNull(i)
    }
    override fun mark(): PsiBuilder.Marker = StartMarker(index).also { productions += it }
    override fun error(messageText: String) = mark().error(messageText)

    override fun getTreeBuilt(): ASTNode {
        val stack = ArrayDeque<CompositeElement>()
        var root: CompositeElement? = null
        var lexeme = 0
        fun flush(to: Int) {
            while (lexeme < to) stack.last().rawAddChild(ASTFactory.leaf(types[lexeme], text.subSequence(starts[lexeme], starts[++lexeme])))
        }
        for ((i, production) in productions.withIndex()) {
            if (production is StartMarker) {
                if (i > 0) flush(production.start)
                val type = checkNotNull(production.type) { "A marker was not done" }
                val node = if (type == TokenType.ERROR_ELEMENT) ErrorElement(production.errorMessage.orEmpty()) else ASTFactory.composite(type)
                stack.lastOrNull()?.rawAddChild(node) ?: run { root = node }
                stack.addLast(node)
            } else {
                flush(if (i == productions.lastIndex) types.size else (production as DoneMarker).end)
                stack.removeLast()
            }
        }
        return checkNotNull(root) { "The parser built no tree" }
    }
}
