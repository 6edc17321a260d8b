// Stand-in for the IDE host's YAML plug-in: the language, its file type and parser definition
// (registered in the stubs' plugin.xml), token and element types, and the PSI factory and helpers.
package org.jetbrains.yaml

import com.intellij.extapi.psi.DummyHolder
import com.intellij.lang.ASTFactory
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.util.PsiTreeUtil
import javax.swing.Icon
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLSequenceItem
import org.jetbrains.yaml.psi.impl.YAMLDocumentImpl
import org.jetbrains.yaml.psi.impl.YAMLFileImpl
import org.jetbrains.yaml.psi.impl.YAMLKeyValueImpl
import org.jetbrains.yaml.psi.impl.YAMLMappingImpl
import org.jetbrains.yaml.psi.impl.YAMLPsiElementImpl
import org.jetbrains.yaml.psi.impl.YAMLScalarImpl
import org.jetbrains.yaml.psi.impl.YAMLSequenceImpl
import org.jetbrains.yaml.psi.impl.YAMLSequenceItemImpl

/**
 * In this stub `&anchor`, `*alias` and `!tag` have no token types, unlike the YAML plug-in, which
 * has token types for anchors, aliases and tags.
 */
class YAMLLanguage private constructor() : Language("yaml") {
    override val displayName: String get() = "YAML"

    companion object {
        @JvmField val INSTANCE = YAMLLanguage()
    }
}

object YAMLFileType : LanguageFileType(YAMLLanguage.INSTANCE) {
    override val name = "YAML"
    override val description = "YAML"
    /**
     * The YAML plug-in's file type has `yml` as its default extension, not `yaml`.
     */
    override val defaultExtension = "yaml"
    /**
     * No icon here, unlike the YAML plug-in's file type, which has one.
     */
    override val icon: Icon? = null
}

private fun yamlType(name: String) = IElementType(name, YAMLLanguage.INSTANCE)

object YAMLTokenTypes {
    @JvmField val COMMENT = yamlType("COMMENT")
    @JvmField val EOL = yamlType("EOL")
    @JvmField val INDENT = yamlType("INDENT")
    @JvmField val WHITESPACE = TokenType.WHITE_SPACE
    @JvmField val SCALAR_KEY = yamlType("SCALAR_KEY")
    @JvmField val COLON = yamlType("COLON")
    @JvmField val TEXT = yamlType("TEXT")
    @JvmField val SCALAR_STRING = yamlType("SCALAR_STRING")
    @JvmField val SCALAR_DSTRING = yamlType("SCALAR_DSTRING")
    @JvmField val SCALAR_LIST = yamlType("SCALAR_LIST")
    @JvmField val SCALAR_TEXT = yamlType("SCALAR_TEXT")
    @JvmField val SEQUENCE_MARKER = yamlType("SEQUENCE_MARKER")
    @JvmField val LBRACE = yamlType("LBRACE")
    @JvmField val RBRACE = yamlType("RBRACE")
    @JvmField val LBRACKET = yamlType("LBRACKET")
    @JvmField val RBRACKET = yamlType("RBRACKET")
    @JvmField val COMMA = yamlType("COMMA")
    @JvmField val DOCUMENT_MARKER = yamlType("DOCUMENT_MARKER")
    @JvmField val DOCUMENT_END = yamlType("DOCUMENT_END")
}

object YAMLElementTypes {
    @JvmField val FILE = IFileElementType("yaml", YAMLLanguage.INSTANCE)
    @JvmField val DOCUMENT = yamlType("Document")
    @JvmField val MAPPING = yamlType("Mapping")
    @JvmField val HASH = yamlType("Hash")
    @JvmField val KEY_VALUE_PAIR = yamlType("Key value pair")
    @JvmField val SEQUENCE = yamlType("Sequence")
    @JvmField val ARRAY = yamlType("Array")
    @JvmField val SEQUENCE_ITEM = yamlType("Sequence item")
    @JvmField val SCALAR_PLAIN_VALUE = yamlType("Plain scalar")
    @JvmField val SCALAR_QUOTED_STRING = yamlType("Quoted string")
    @JvmField val SCALAR_LIST_VALUE = yamlType("Literal block scalar")
    @JvmField val SCALAR_TEXT_VALUE = yamlType("Folded block scalar")
    @JvmField val EOL_ELEMENTS = TokenSet.create(YAMLTokenTypes.EOL)
    @JvmField val SPACE_ELEMENTS = TokenSet.create(YAMLTokenTypes.EOL, YAMLTokenTypes.WHITESPACE, YAMLTokenTypes.INDENT)
    @JvmField val BLANK_ELEMENTS = TokenSet.orSet(SPACE_ELEMENTS, TokenSet.create(YAMLTokenTypes.COMMENT))
}

class YAMLParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?): Lexer = YAMLLexer()
    override fun createParser(project: Project?): PsiParser = YAMLParser()
    override fun getFileNodeType(): IFileElementType = YAMLElementTypes.FILE
    override fun getCommentTokens(): TokenSet = TokenSet.create(YAMLTokenTypes.COMMENT)
    override fun getStringLiteralElements(): TokenSet = TokenSet.create(YAMLTokenTypes.SCALAR_STRING, YAMLTokenTypes.SCALAR_DSTRING)
    override fun createFile(viewProvider: FileViewProvider): PsiFile = YAMLFileImpl(viewProvider)
    override fun createElement(node: ASTNode): PsiElement = with(YAMLElementTypes) {
        when (node.elementType) {
            DOCUMENT -> YAMLDocumentImpl(node)
            MAPPING, HASH -> YAMLMappingImpl(node)
            KEY_VALUE_PAIR -> YAMLKeyValueImpl(node)
            SEQUENCE, ARRAY -> YAMLSequenceImpl(node)
            SEQUENCE_ITEM -> YAMLSequenceItemImpl(node)
            SCALAR_PLAIN_VALUE, SCALAR_QUOTED_STRING, SCALAR_LIST_VALUE, SCALAR_TEXT_VALUE -> YAMLScalarImpl(node)
            else -> YAMLPsiElementImpl(node)
        }
    }
}

/** Makes detached YAML elements (in files of their own) to be inserted into a file. */
class YAMLElementGenerator(private val project: Project) {
    fun createDummyYamlWithText(text: String): YAMLFile =
        PsiFileFactory.getInstance(project).createFileFromText("temp.yaml", YAMLFileType, text) as YAMLFile

    /** `key: value`; a value of several lines, a block sequence or a block mapping goes below the key, indented by two. */
    fun createYamlKeyValue(keyName: String, valueText: String): YAMLKeyValue {
        val blockMapping = PsiTreeUtil.findChildOfType(createDummyYamlWithText(valueText), org.jetbrains.yaml.psi.YAMLMapping::class.java)?.node?.elementType == YAMLElementTypes.MAPPING
        val value = if ('\n' in valueText || valueText.startsWith("- ") || blockMapping) valueText.lines().joinToString("\n", "\n") { if (it.isBlank()) it else "  $it" } else " $valueText"
        return PsiTreeUtil.findChildOfType(createDummyYamlWithText("$keyName:$value"), YAMLKeyValue::class.java)!!
    }

    fun createEol(): PsiElement = leaf(YAMLTokenTypes.EOL, "\n")
    fun createIndent(size: Int): PsiElement = leaf(YAMLTokenTypes.INDENT, " ".repeat(size))

    /** A sequence without items (empty text), to add items to. */
    fun createEmptySequence(): YAMLSequence = createEmptySequenceItem().parent.also { it.firstChild.delete() } as YAMLSequence

    /** `- dummy`: an item with a placeholder value to replace. */
    fun createEmptySequenceItem(): YAMLSequenceItem = createSequenceItem("dummy")

    /** `- [valueText]`. */
    fun createSequenceItem(valueText: String): YAMLSequenceItem =
        PsiTreeUtil.findChildOfType(createDummyYamlWithText("- $valueText"), YAMLSequenceItem::class.java)!!

    private fun leaf(type: IElementType, text: String) = DummyHolder.hold(project, YAMLLanguage.INSTANCE, ASTFactory.leaf(type, text))

    companion object {
        @JvmStatic fun getInstance(project: Project): YAMLElementGenerator = project.service()
    }
}

object YAMLUtil {
    /** The column [element] starts at. */
    @JvmStatic
    fun getIndentToThisElement(element: PsiElement): Int {
        val offset = element.textRange.startOffset
        return offset - (element.containingFile.text.lastIndexOf('\n', offset - 1) + 1)
    }

    /** Deletes the spaces (an indent too) right before and after [element]. */
    @JvmStatic
    fun deleteSurroundingWhitespace(element: PsiElement) {
        // Only one whitespace or indent sibling is deleted on each side, and line breaks stay. The
        // YAML plug-in deletes the whole run of spaces, indents and line breaks next to the
        // element.
        element.prevSibling?.takeIf { it is PsiWhiteSpace || it.node?.elementType == YAMLTokenTypes.INDENT }?.delete()
        element.nextSibling?.takeIf { it is PsiWhiteSpace || it.node?.elementType == YAMLTokenTypes.INDENT }?.delete()
    }
}
