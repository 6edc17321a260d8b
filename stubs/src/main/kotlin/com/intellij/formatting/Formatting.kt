// Stand-in for the IDE host's formatting model: blocks over the text with their indent, alignment,
// wrap and the spacing between their children; a language's `lang.formatter` builds the model.
package com.intellij.formatting

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

interface Block {
    fun getTextRange(): TextRange
    fun getSubBlocks(): List<Block>
    fun getWrap(): Wrap?
    fun getIndent(): Indent?
    fun getAlignment(): Alignment?
    /** The spacing between two adjacent children; null keeps the text's own. */
    fun getSpacing(child1: Block?, child2: Block): Spacing?
    fun isLeaf(): Boolean
}

interface ASTBlock : Block {
    fun getNode(): ASTNode?
}

/** The indent of a block that starts a line, added to its parent's. */
class Indent private constructor(val type: Type) {
    enum class Type { NONE, NORMAL, CONTINUATION }

    companion object {
        @JvmStatic fun getNoneIndent() = Indent(Type.NONE)
        @JvmStatic fun getNormalIndent() = Indent(Type.NORMAL)
        @JvmStatic fun getSmartIndent(type: Type) = Indent(type)
    }
}

/** Blocks sharing an alignment start at the same column. */
class Alignment private constructor() {
    companion object {
        @JvmStatic fun createAlignment() = Alignment()
    }
}

enum class WrapType { NONE, NORMAL, CHOP_DOWN_IF_LONG, ALWAYS }

/** Blocks sharing a wrap go on a new line always, or when they pass the right margin. */
class Wrap private constructor(val type: WrapType, val wrapFirstElement: Boolean) {
    companion object {
        /** [wrapType] is one of the CommonCodeStyleSettings wrap constants. */
        @JvmStatic fun createWrap(wrapType: Int, wrapFirstElement: Boolean) = Wrap(when (wrapType) {
            CommonCodeStyleSettings.WRAP_ALWAYS -> WrapType.ALWAYS
            CommonCodeStyleSettings.WRAP_AS_NEEDED -> WrapType.NORMAL
            CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM -> WrapType.CHOP_DOWN_IF_LONG
            else -> WrapType.NONE
        }, wrapFirstElement)
    }
}

class Spacing(val minSpaces: Int, val maxSpaces: Int, val minLineFeeds: Int, val keepLineBreaks: Boolean, val keepBlankLines: Int) {
    companion object {
        @JvmStatic fun createSpacing(minSpaces: Int, maxSpaces: Int, minLineFeeds: Int, keepLineBreaks: Boolean, keepBlankLines: Int) =
            Spacing(minSpaces, maxSpaces, minLineFeeds, keepLineBreaks, keepBlankLines)
    }
}

/** Spacing rules by the element types of two adjacent blocks; the first rule that matches wins. */
class SpacingBuilder(settings: CodeStyleSettings, language: Language) {
    private val common = settings.getCommonSettings(language)
    private val rules = ArrayList<Pair<(IElementType?, IElementType?) -> Boolean, Spacing>>()

    inner class RuleBuilder internal constructor(private val matches: (IElementType?, IElementType?) -> Boolean) {
        fun spaces(count: Int): SpacingBuilder {
            rules += matches to Spacing(count, count, 0, common.KEEP_LINE_BREAKS, common.KEEP_BLANK_LINES_IN_CODE)
            return this@SpacingBuilder
        }

        fun none() = spaces(0)
        fun spaceIf(condition: Boolean) = spaces(if (condition) 1 else 0)
    }

    fun before(type: IElementType) = RuleBuilder { _, right -> right == type }
    fun after(type: IElementType) = RuleBuilder { left, _ -> left == type }
    fun around(type: IElementType) = RuleBuilder { left, right -> left == type || right == type }
    fun between(left: IElementType, right: IElementType) = RuleBuilder { l, r -> l == left && r == right }
    fun between(left: TokenSet, right: TokenSet) = RuleBuilder { l, r -> l in left && r in right }

    fun getSpacing(parent: Block, child1: Block?, child2: Block): Spacing? {
        val left = (child1 as? ASTBlock)?.getNode()?.elementType
        val right = (child2 as? ASTBlock)?.getNode()?.elementType
        return rules.firstOrNull { it.first(left, right) }?.second
    }
}

interface FormattingModel {
    fun getRootBlock(): Block
}

interface FormattingModelBuilder {
    fun createModel(formattingContext: FormattingContext): FormattingModel
}

class FormattingContext private constructor(private val file: PsiFile, private val settings: CodeStyleSettings) {
    fun getCodeStyleSettings() = settings
    fun getContainingFile() = file
    fun getNode(): ASTNode = file.node

    companion object {
        @JvmStatic fun create(file: PsiFile, settings: CodeStyleSettings) = FormattingContext(file, settings)
    }
}

object FormattingModelProvider {
    @JvmStatic fun createFormattingModelForPsiFile(file: PsiFile, rootBlock: Block, settings: CodeStyleSettings): FormattingModel =
        object : FormattingModel {
            override fun getRootBlock() = rootBlock
        }
}
