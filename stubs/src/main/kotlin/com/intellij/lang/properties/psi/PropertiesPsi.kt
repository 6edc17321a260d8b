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
import com.intellij.lexer.TokenListLexer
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
private val COMMENTS = TokenSet.create(COMMENT)

/** Per line: blanks, then a comment, or a key up to `=`, `:` or a blank, and the rest of the line as value. */
private class PropertiesLexer : TokenListLexer() {
    // The separator stays at the head of the value, so `a=1` gives KEY `a` and VALUE `=1`, while
    // the host's lexer gives the separator a token of its own. A backslash before a line break
    // does not carry the value on to the next line here, as it does in the host.
    override fun tokenize(from: Int) {
        var start = from
        while (start < end) {
            val c = buffer[start]
            val lineStart = (start - 1 downTo 0).firstOrNull { buffer[it] != ' ' && buffer[it] != '\t' }?.let { buffer[it] == '\n' } ?: true
            val (type, next) = when {
                c.isWhitespace() -> TokenType.WHITE_SPACE to skip(start) { it.isWhitespace() }
                lineStart && (c == '#' || c == '!') -> COMMENT to skip(start) { it != '\n' }
                lineStart && c != '=' && c != ':' -> KEY to skip(start) { it != '=' && it != ':' && !it.isWhitespace() }
                else -> VALUE to skip(start) { it != '\n' }
            }
            emit(type, start)
            start = next
        }
    }

    private inline fun skip(from: Int, take: (Char) -> Boolean): Int = (from until end).firstOrNull { !take(buffer[it]) } ?: end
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
    override fun getCommentTokens(): TokenSet = COMMENTS
    override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY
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
