// Stand-in for the IDE host's TOML plug-in: the file type, element types, parser definition
// (registered in the stubs' host-plugins.xml), the PSI classes, visitor and PSI factory.
package org.toml.lang.psi

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.extapi.psi.DummyHolder
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTFactory
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.util.PsiTreeUtil
import javax.swing.Icon
import org.toml.lang.TomlLanguage

/**
 * Defines the TOML file type and element types, and wires TomlLexer and TomlParser into a parser
 * definition whose createElement maps each composite node type to its PSI class. The PSI classes
 * read their parts by filtering their children by class, and key segments get their meant name
 * through unquoteToml. TomlPsiFactory builds an element by parsing a short TOML text as a file of
 * its own and taking the first element of the wanted class.
 */
object TomlFileType : LanguageFileType(TomlLanguage) {
    override val name = "TOML"
    override val description = "TOML"
    override val defaultExtension = "toml"
    /**
     * This stub gives the file type no icon; the TOML plug-in's file type has one.
     */
    override val icon: Icon? = null
}

private fun tomlType(name: String) = IElementType(name, TomlLanguage)

object TomlElementTypes {
    @JvmField val BARE_KEY = tomlType("BARE_KEY")
    @JvmField val BASIC_STRING = tomlType("BASIC_STRING")
    @JvmField val LITERAL_STRING = tomlType("LITERAL_STRING")
    @JvmField val MULTILINE_BASIC_STRING = tomlType("MULTILINE_BASIC_STRING")
    @JvmField val MULTILINE_LITERAL_STRING = tomlType("MULTILINE_LITERAL_STRING")
    /** Numbers and dates. */
    @JvmField val NUMBER = tomlType("NUMBER")
    @JvmField val BOOLEAN = tomlType("BOOLEAN")
    @JvmField val EQ = tomlType("=")
    @JvmField val DOT = tomlType(".")
    @JvmField val COMMA = tomlType(",")
    @JvmField val L_BRACKET = tomlType("[")
    @JvmField val R_BRACKET = tomlType("]")
    @JvmField val L_CURLY = tomlType("{")
    @JvmField val R_CURLY = tomlType("}")
    @JvmField val COMMENT = tomlType("COMMENT")

    @JvmField val FILE = IFileElementType("TOML_FILE", TomlLanguage)
    @JvmField val KEY_VALUE = tomlType("KEY_VALUE")
    @JvmField val KEY = tomlType("KEY")
    @JvmField val KEY_SEGMENT = tomlType("KEY_SEGMENT")
    @JvmField val LITERAL = tomlType("LITERAL")
    @JvmField val ARRAY = tomlType("ARRAY")
    @JvmField val INLINE_TABLE = tomlType("INLINE_TABLE")
    @JvmField val TABLE = tomlType("TABLE")
    @JvmField val TABLE_HEADER = tomlType("TABLE_HEADER")

    @JvmField val STRINGS = TokenSet.create(BASIC_STRING, LITERAL_STRING, MULTILINE_BASIC_STRING, MULTILINE_LITERAL_STRING)
}

class TomlParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?): Lexer = TomlLexer()
    override fun createParser(project: Project?): PsiParser = TomlParser()
    override fun getFileNodeType(): IFileElementType = TomlElementTypes.FILE
    override fun getCommentTokens(): TokenSet = TokenSet.create(TomlElementTypes.COMMENT)
    override fun getStringLiteralElements(): TokenSet = TomlElementTypes.STRINGS
    override fun createFile(viewProvider: FileViewProvider): PsiFile = TomlFile(viewProvider)
    override fun createElement(node: ASTNode): PsiElement = with(TomlElementTypes) {
        when (node.elementType) {
            KEY_VALUE -> TomlKeyValue(node)
            KEY -> TomlKey(node)
            KEY_SEGMENT -> TomlKeySegment(node)
            LITERAL -> TomlLiteral(node)
            ARRAY -> TomlArray(node)
            INLINE_TABLE -> TomlInlineTable(node)
            TABLE -> TomlTable(node)
            TABLE_HEADER -> TomlTableHeader(node)
            else -> ASTWrapperPsiElement(node)
        }
    }
}

interface TomlElement : PsiElement

interface TomlValue : TomlElement

/** A table or inline table: what holds key-values. */
interface TomlKeyValueOwner : TomlElement {
    val entries: List<TomlKeyValue>
}

class TomlFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, TomlLanguage), TomlElement {
    override fun getFileType(): FileType = TomlFileType
}

open class TomlElementImpl(node: ASTNode) : ASTWrapperPsiElement(node), TomlElement {
    protected val keyValues: List<TomlKeyValue> get() = children.filterIsInstance<TomlKeyValue>()
}

/** `[name]` and the key-values below it, up to the next table. */
class TomlTable(node: ASTNode) : TomlElementImpl(node), TomlKeyValueOwner {
    val header: TomlTableHeader get() = children.first() as TomlTableHeader
    override val entries: List<TomlKeyValue> get() = keyValues
}

class TomlTableHeader(node: ASTNode) : TomlElementImpl(node) {
    val key: TomlKey? get() = children.firstOrNull() as? TomlKey
}

class TomlKeyValue(node: ASTNode) : TomlElementImpl(node) {
    val key: TomlKey get() = children.first() as TomlKey
    val value: TomlValue? get() = children.firstNotNullOfOrNull { it as? TomlValue }

    override fun accept(visitor: PsiElementVisitor) = if (visitor is TomlVisitor) visitor.visitKeyValue(this) else super.accept(visitor)
}

/** A key, dotted (`version.ref`) or not. */
class TomlKey(node: ASTNode) : TomlElementImpl(node) {
    val segments: List<TomlKeySegment> get() = children.filterIsInstance<TomlKeySegment>()
}

class TomlKeySegment(node: ASTNode) : TomlElementImpl(node) {
    /** The segment as meant, without quotes. */
    val name: String? get() = unquoteToml(text)
}

/** A string, number, date or boolean. */
class TomlLiteral(node: ASTNode) : TomlElementImpl(node), TomlValue

class TomlArray(node: ASTNode) : TomlElementImpl(node), TomlValue {
    val elements: List<TomlValue> get() = children.filterIsInstance<TomlValue>()
}

/** `{ key = value, ... }`. */
class TomlInlineTable(node: ASTNode) : TomlElementImpl(node), TomlValue, TomlKeyValueOwner {
    override val entries: List<TomlKeyValue> get() = keyValues
}

/**
 * In this stub only TomlKeyValue dispatches to a visit method of its own, and other element types
 * have none. The TOML plug-in's visitor has a visit method per element type, such as visitTable
 * and visitLiteral.
 */
open class TomlVisitor : PsiElementVisitor() {
    open fun visitKeyValue(element: TomlKeyValue) = visitElement(element)
}

private val ESCAPE = Regex("""\\(u[0-9a-fA-F]{4}|U[0-9a-fA-F]{8}|\s*\n\s*|.)""")

/** The text of a string token or key as meant: quotes removed and, in basic strings, escapes resolved. */
internal fun unquoteToml(text: String): String {
    val multiline = text.startsWith("\"\"\"") || text.startsWith("'''")
    val quote = if (multiline) text.take(3) else text.take(1).takeIf { it == "\"" || it == "'" } ?: return text
    val inner = text.removePrefix(quote).removeSuffix(quote).let { if (multiline) it.removePrefix("\r").removePrefix("\n") else it }
    if (quote[0] == '\'') return inner
    return ESCAPE.replace(inner) {
        val e = it.groupValues[1]
        when (e[0]) {
            'n' -> "\n"; 't' -> "\t"; 'r' -> "\r"; 'b' -> "\b"; 'f' -> "\u000c"
            'u', 'U' -> String(Character.toChars(e.substring(1).toInt(16)))
            else -> if (e.isBlank()) "" else e
        }
    }
}

/** Makes detached TOML elements (in files of their own) to be inserted into a file. */
class TomlPsiFactory(private val project: Project) {
    private inline fun <reified T : PsiElement> create(text: String): T =
        PsiTreeUtil.findChildOfType(PsiFileFactory.getInstance(project).createFileFromText("dummy.toml", TomlFileType, text), T::class.java)!!

    fun createKeyValue(key: String, value: String): TomlKeyValue = create("$key = $value")
    fun createTable(name: String): TomlTable = create("[$name]")
    fun createLiteral(value: String): TomlLiteral = create("x = $value")
    fun createWhitespace(text: String): PsiElement = leaf(TokenType.WHITE_SPACE, text)
    fun createComma(): PsiElement = leaf(TomlElementTypes.COMMA, ",")

    private fun leaf(type: IElementType, text: String) = DummyHolder.hold(project, TomlLanguage, ASTFactory.leaf(type, text))
}
