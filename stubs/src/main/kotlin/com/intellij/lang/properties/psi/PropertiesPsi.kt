// Stand-in for the IDE host's properties plug-in: lexer, parser (registered in host-plugins.xml) and PSI of
// `.properties` files, one `key=value` (or `key: value`, `key value`) per line, `#` and `!` starting comments.
package com.intellij.lang.properties.psi

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lang.properties.PropertiesFileType
import com.intellij.lang.properties.PropertiesLanguage
import com.intellij.lexer.Lexer
import com.intellij.lexer.LexerBase
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

interface IProperty {
    val key: String?
    val psiElement: PsiElement
}

interface PropertiesFile {
    val properties: List<IProperty>
    fun findPropertyByKey(key: String): IProperty?
}

private val KEY = IElementType("KEY_CHARACTERS", PropertiesLanguage.INSTANCE)
private val VALUE = IElementType("VALUE_CHARACTERS", PropertiesLanguage.INSTANCE)
private val COMMENT = IElementType("END_OF_LINE_COMMENT", PropertiesLanguage.INSTANCE)
private val PROPERTY = IElementType("PROPERTY", PropertiesLanguage.INSTANCE)
private val FILE = IFileElementType("PROPERTIES_FILE", PropertiesLanguage.INSTANCE)

/** Per line: blanks, then a comment, or a key up to `=`, `:` or a blank, and the rest of the line as value. */
private class PropertiesLexer : LexerBase() {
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

    override fun advance() {
        start = tokenEnd
        if (start >= end) return run { type = null }
        val c = buffer[start]
        val lineStart = (start - 1 downTo 0).firstOrNull { buffer[it] != ' ' && buffer[it] != '\t' }?.let { buffer[it] == '\n' } ?: true
        type = when {
            c.isWhitespace() -> TokenType.WHITE_SPACE.also { tokenEnd = skip(start) { it.isWhitespace() } }
            lineStart && (c == '#' || c == '!') -> COMMENT.also { tokenEnd = skip(start) { it != '\n' } }
            lineStart && c != '=' && c != ':' -> KEY.also { tokenEnd = skip(start) { it != '=' && it != ':' && !it.isWhitespace() } }
            else -> VALUE.also { tokenEnd = skip(start) { it != '\n' } }
        }
    }

    private inline fun skip(from: Int, take: (Char) -> Boolean): Int = (from until end).firstOrNull { !take(buffer[it]) } ?: end

    override fun getState() = 0
    override fun getTokenType() = type
    override fun getTokenStart() = start
    override fun getTokenEnd() = tokenEnd
    override fun getBufferSequence() = buffer
    override fun getBufferEnd() = end
}

class PropertiesParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?): Lexer = PropertiesLexer()
    override fun createParser(project: Project?) = PsiParser { root, b ->
        val file = b.mark()
        while (!b.eof()) {
            if (b.tokenType != KEY) {
                b.advanceLexer()
                continue
            }
            val property = b.mark()
            b.advanceLexer()
            if (b.tokenType == VALUE) b.advanceLexer()
            property.done(PROPERTY)
        }
        file.done(root)
        b.treeBuilt
    }
    override fun getFileNodeType() = FILE
    override fun getCommentTokens(): TokenSet = TokenSet.create(COMMENT)
    override fun getStringLiteralElements(): TokenSet = TokenSet.create()
    override fun createElement(node: ASTNode): PsiElement = Property(node)
    override fun createFile(viewProvider: FileViewProvider) = PropertiesFileImpl(viewProvider)
}

class PropertiesFileImpl(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, PropertiesLanguage.INSTANCE), PropertiesFile {
    override fun getFileType() = PropertiesFileType.INSTANCE
    override val properties: List<IProperty> get() = children.filterIsInstance<Property>()
    override fun findPropertyByKey(key: String): IProperty? = properties.firstOrNull { it.key == key }
}

class Property(node: ASTNode) : ASTWrapperPsiElement(node), IProperty {
    override val key: String? get() = firstChild?.text
    override val psiElement: PsiElement get() = this
}
