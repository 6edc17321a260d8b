/*
 * Formats Amper files by mirroring the AST as a tree of formatting blocks. Each block lazily
 * builds one child block per non-whitespace node. It picks each child's indent, wrap and alignment
 * from the child's position between braces and from the code style settings. Spacing between
 * siblings comes from the single SpacingBuilder passed down unchanged from the root. A container
 * block lends its alignment to the '=' or value children of the properties directly inside it, so
 * those properties line up.
 */
package com.intellij.amper.langImpl

import com.intellij.amper.lang.AmperElementTypes.AT
import com.intellij.amper.lang.AmperElementTypes.COMMA
import com.intellij.amper.lang.AmperElementTypes.CONTEXTUAL_STATEMENT
import com.intellij.amper.lang.AmperElementTypes.CONTEXT_BLOCK
import com.intellij.amper.lang.AmperElementTypes.CONTEXT_NAME
import com.intellij.amper.lang.AmperElementTypes.DOT
import com.intellij.amper.lang.AmperElementTypes.EQ
import com.intellij.amper.lang.AmperElementTypes.INVOCATION_EXPRESSION
import com.intellij.amper.lang.AmperElementTypes.LBRACE
import com.intellij.amper.lang.AmperElementTypes.LINE_COMMENT
import com.intellij.amper.lang.AmperElementTypes.LITERAL
import com.intellij.amper.lang.AmperElementTypes.LPARENTH
import com.intellij.amper.lang.AmperElementTypes.OBJECT
import com.intellij.amper.lang.AmperElementTypes.PROPERTY
import com.intellij.amper.lang.AmperElementTypes.RBRACE
import com.intellij.amper.lang.AmperElementTypes.REFERENCE_EXPRESSION
import com.intellij.amper.lang.AmperElementTypes.RPARENTH
import com.intellij.amper.lang.AmperElementTypes.STRING_LITERAL
import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.lang.AmperTokenSets
import com.intellij.formatting.ASTBlock
import com.intellij.formatting.Alignment
import com.intellij.formatting.Block
import com.intellij.formatting.Indent
import com.intellij.formatting.Spacing
import com.intellij.formatting.SpacingBuilder
import com.intellij.formatting.Wrap
import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange
import com.intellij.psi.TokenType
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.tree.TokenSet

/**
 * The formatting block of one node of an Amper file. The elements between braces are indented and
 * wrapped by OBJECT_WRAPPING; the properties standing directly in one file, object or context block
 * are aligned on '=' or on their values by PROPERTY_ALIGNMENT.
 */
class AmperBlock(
    private val parent: AmperBlock?,
    private val node: ASTNode,
    private val settings: AmperCodeStyleSettings,
    private val alignment: Alignment?,
    private val indent: Indent,
    private val wrap: Wrap?,
    private val spacingBuilder: SpacingBuilder,
) : ASTBlock {
    /**
     * Only the root, OBJECT and CONTEXT_BLOCK blocks own one. A property inside a contextual
     * statement borrows from the statement block, finds null and stays unaligned.
     */
    private val propertyAlignment = Alignment.createAlignment().takeIf {
        (parent == null || node.elementType == OBJECT || node.elementType == CONTEXT_BLOCK) &&
            settings.PROPERTY_ALIGNMENT != AmperCodeStyleSettings.DO_NOT_ALIGN_PROPERTY
    }
    /**
     * Built on first request, then reused for every later call.
     */
    private val blocks: List<Block> by lazy { buildSubBlocks() }

    override fun getNode(): ASTNode = node
    override fun getTextRange(): TextRange = node.textRange
    override fun getSubBlocks(): List<Block> = blocks
    override fun getWrap(): Wrap? = wrap
    override fun getIndent(): Indent = indent
    override fun getAlignment(): Alignment? = alignment
    override fun isLeaf(): Boolean = node.firstChildNode == null

    override fun getSpacing(child1: Block?, child2: Block): Spacing? {
        // A line comment runs to the end of its line, so what follows stays as written.
        if ((child1 as? ASTBlock)?.getNode()?.elementType == LINE_COMMENT) return null
        // When every element is wrapped onto its own line, or the elements start below the opening brace, the closing brace gets a line too.
        fun belowBrace() = node.findChildByType(LBRACE)?.treeNext?.let { it.elementType == TokenType.WHITE_SPACE && '\n' in it.text } == true
        // Empty braces `{}` are excluded by the LBRACE check and left to the builder's none rule.
        // The forced spacing needs at least one line feed, keeps existing breaks and allows up to
        // KEEP_BLANK_LINES_IN_CODE blank lines. E.g. `deps {⏎a b }` moves '}' onto its own line.
        if ((child2 as ASTBlock).getNode()?.elementType == RBRACE && (child1 as? ASTBlock)?.getNode()?.elementType != LBRACE &&
            (settings.OBJECT_WRAPPING == CommonCodeStyleSettings.WRAP_ALWAYS || belowBrace())
        ) {
            return Spacing.createSpacing(0, 0, 1, true, settings.container.getCommonSettings(AmperLanguage.INSTANCE).KEEP_BLANK_LINES_IN_CODE)
        }
        // All other pairs are spaced by the builder's rules.
        return spacingBuilder.getSpacing(this, child1, child2)
    }

    private fun buildSubBlocks(): List<Block> {
        // Zero-length nodes, such as an error placed without consuming a token, get no block.
        val children = node.getChildren(null).filter { it.elementType != TokenType.WHITE_SPACE && it.textLength > 0 }
        val braced = node.elementType == OBJECT || node.elementType == CONTEXT_BLOCK
        val open = children.indexOfFirst { it.elementType == LBRACE }
        // Elements lie strictly between the first '{' and the last '}' after it. E.g. children
        // [ref, {, a, b, }] give open=1 and close=4, so only a and b are indented and wrapped.
        // With no closing brace after '{', everything to the end counts.
        val close = children.indexOfLast { it.elementType == RBRACE }.takeIf { it > open } ?: children.size
        // One wrap object is shared by all elements of this node, so the formatter decides their
        // wrapping together; true allows the first element to be wrapped too.
        val elementWrap = Wrap.createWrap(settings.OBJECT_WRAPPING, true)
        return children.mapIndexed { i, child ->
            val element = braced && open >= 0 && i in open + 1 until close
            // On-eq picks the '=' token and on-value picks the node right after '='. The alignment
            // is taken from this property block's parent container and is null where that
            // container owns none.
            val aligned = node.elementType == PROPERTY && when (settings.PROPERTY_ALIGNMENT) {
                AmperCodeStyleSettings.ALIGN_PROPERTY_ON_EQ -> child.elementType == EQ
                AmperCodeStyleSettings.ALIGN_PROPERTY_ON_VALUE -> children.getOrNull(i - 1)?.elementType == EQ
                else -> false
            }
            AmperBlock(
                this, child, settings, if (aligned) parent?.propertyAlignment else null,
                if (element) Indent.getNormalIndent() else Indent.getNoneIndent(),
                if (element && child.elementType !in AmperTokenSets.COMMENTS) elementWrap else null, spacingBuilder,
            )
        }
    }
}

/** Spaces around '=' by the settings, one space between elements and inside non-empty braces, none around '.', '(' and ')'. */
fun createSpacingBuilder(settings: CodeStyleSettings): SpacingBuilder {
    // The builder applies the first rule that matches, so `between(LBRACE, RBRACE).none()` keeps
    // `{}` tight before the one-space brace rules can apply.
    val custom = settings.getCustomSettings(AmperCodeStyleSettings::class.java)
    // Node types that can sit next to each other at file level or between braces. spaces(1) still
    // keeps line breaks as the common settings allow, so elements already on separate lines are
    // not joined.
    val elements = TokenSet.create(PROPERTY, CONTEXTUAL_STATEMENT, CONTEXT_BLOCK, OBJECT, LITERAL, STRING_LITERAL, REFERENCE_EXPRESSION, INVOCATION_EXPRESSION)
    return SpacingBuilder(settings, AmperLanguage.INSTANCE)
        .between(LBRACE, RBRACE).none()
        .before(EQ).spaceIf(custom.SPACE_BEFORE_EQ)
        .after(EQ).spaceIf(custom.SPACE_AFTER_EQ)
        .after(LBRACE).spaces(1)
        .before(RBRACE).spaces(1)
        .before(LBRACE).spaces(1)
        .before(OBJECT).spaces(1)
        .after(AT).none()
        .before(LPARENTH).none()
        .after(LPARENTH).none()
        .before(RPARENTH).none()
        .before(COMMA).none()
        .after(COMMA).spaces(1)
        .around(DOT).none()
        .after(CONTEXT_NAME).spaces(1)
        .between(elements, elements).spaces(1)
}
