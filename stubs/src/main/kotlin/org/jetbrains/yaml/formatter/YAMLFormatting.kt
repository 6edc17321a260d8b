// Stand-in for the IDE host's YAML plug-in: its formatter (a block per node; block mappings and
// sequences keep their entries in one column, below their key and indented) and its code style
// defaults (indent 2).
package org.jetbrains.yaml.formatter

import com.intellij.formatting.ASTBlock
import com.intellij.formatting.Alignment
import com.intellij.formatting.Block
import com.intellij.formatting.FormattingContext
import com.intellij.formatting.FormattingModel
import com.intellij.formatting.FormattingModelBuilder
import com.intellij.formatting.FormattingModelProvider
import com.intellij.formatting.Indent
import com.intellij.formatting.Spacing
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLValue

class YAMLFormattingModelBuilder : FormattingModelBuilder {
    override fun createModel(formattingContext: FormattingContext): FormattingModel = FormattingModelProvider.createFormattingModelForPsiFile(
        formattingContext.getContainingFile(), YamlBlock(formattingContext.getNode(), null, null), formattingContext.getCodeStyleSettings())
}

private class YamlBlock(private val node: ASTNode, private val indent: Indent?, private val alignment: Alignment?) : ASTBlock {
    override fun getNode() = node
    /** Without whitespace at the ends (a sequence made by the element generator starts with a line break). */
    override fun getTextRange() = node.text.let { TextRange(node.startOffset + it.indexOfFirst { c -> !c.isWhitespace() }, node.startOffset + it.indexOfLast { c -> !c.isWhitespace() } + 1) }
    override fun getWrap() = null
    override fun getIndent() = indent
    override fun getAlignment() = alignment
    /** A block mapping or sequence as a value starts on a line of its own; a scalar on the key's line is one space after the colon. */
    override fun getSpacing(child1: Block?, child2: Block) = Spacing.createSpacing(0, 0, 1, true, 0).takeIf {
        node.elementType == YAMLElementTypes.KEY_VALUE_PAIR && (child2 as YamlBlock).node.elementType.let { it == YAMLElementTypes.MAPPING || it == YAMLElementTypes.SEQUENCE }
    } ?: Spacing.createSpacing(1, 1, 0, true, 0).takeIf { node.elementType == YAMLElementTypes.KEY_VALUE_PAIR && (child2 as YamlBlock).node.psi is YAMLScalar }
    override fun isLeaf() = node.firstChildNode == null

    override fun getSubBlocks(): List<Block> {
        val column = Alignment.createAlignment().takeIf { node.elementType == YAMLElementTypes.MAPPING || node.elementType == YAMLElementTypes.SEQUENCE }
        return node.getChildren(null).filter { it.text.isNotBlank() }.map {
            val entry = it.elementType == YAMLElementTypes.KEY_VALUE_PAIR || it.elementType == YAMLElementTypes.SEQUENCE_ITEM
            val value = node.elementType == YAMLElementTypes.KEY_VALUE_PAIR && it.psi is YAMLValue
            YamlBlock(it, if (value) Indent.getNormalIndent() else Indent.getNoneIndent(), column.takeIf { entry })
        }
    }
}

class YAMLLanguageCodeStyleSettingsProvider : LanguageCodeStyleSettingsProvider() {
    override fun getLanguage(): Language = YAMLLanguage.INSTANCE

    override fun customizeDefaults(commonSettings: CommonCodeStyleSettings, indentOptions: CommonCodeStyleSettings.IndentOptions) {
        indentOptions.INDENT_SIZE = 2
    }
}
