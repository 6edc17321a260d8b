/*
 * Computes editor folding regions for Amper files by walking the AST recursively. Objects and
 * context blocks fold only when they cover more than one line, and block comments always fold.
 * Neighbouring line comments are joined into one region through a sibling walk in both directions.
 * Placeholder text is picked per element type, and no region starts collapsed.
 */
package com.intellij.amper.langImpl

import com.intellij.amper.lang.AmperContextBlock
import com.intellij.amper.lang.AmperElementTypes
import com.intellij.amper.lang.AmperObject
import com.intellij.amper.lang.AmperProperty
import com.intellij.amper.lang.AmperTokenSets
import com.intellij.amper.lang.impl.getPropertyList
import com.intellij.lang.ASTNode
import com.intellij.lang.folding.FoldingBuilder
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.Couple
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

/**
 * DumbAware lets folding run while indexes are still being built.
 */
class AmperFoldingBuilder : FoldingBuilder, DumbAware {
    override fun buildFoldRegions(node: ASTNode, document: Document): Array<FoldingDescriptor> {
        val descriptors: MutableList<FoldingDescriptor> = ArrayList<FoldingDescriptor>()
        collectDescriptorsRecursively(node, document, descriptors)
        return descriptors.toTypedArray<FoldingDescriptor>()
    }

    override fun getPlaceholderText(node: ASTNode): String {
        val type = node.elementType
        if (type === AmperElementTypes.OBJECT) {
            // The placeholder previews the first property that has a name, e.g. {"plugins": ...}.
            // Nameless properties are skipped, and an object with no named property shows {...}.
            val amperObject = node.getPsi(AmperObject::class.java)!!
            val firstPropertyWithName: AmperProperty? = amperObject.getPropertyList().firstOrNull { it.name != null }
            if (firstPropertyWithName != null) {
                return "{\"" + firstPropertyWithName.name + "\": ...}"
            }
            return "{...}"
        } else if (type === AmperElementTypes.CONTEXT_BLOCK) {
            val contextBlock = node.getPsi(AmperContextBlock::class.java)
            // The placeholder keeps the block's context names visible and hides only its body.
            return getPresentableName(contextBlock) + " [...]"
        } else if (type === AmperElementTypes.LINE_COMMENT) {
            return "//..."
        } else if (type === AmperElementTypes.BLOCK_COMMENT) {
            return "/*...*/"
        }
        // Any other node type falls back to a bare ellipsis.
        return "..."
    }

    override fun isCollapsedByDefault(node: ASTNode): Boolean {
        return false
    }

    companion object {
        private fun collectDescriptorsRecursively(node: ASTNode, document: Document, descriptors: MutableList<FoldingDescriptor>) {
            val type: IElementType = node.elementType
            if ((type === AmperElementTypes.OBJECT ||
                        type === AmperElementTypes.CONTEXT_BLOCK) &&
                spanMultipleLines(node, document)
            ) {
                // The region covers the whole node, braces included.
                descriptors.add(FoldingDescriptor(node, node.textRange))
            } else if (type === AmperElementTypes.BLOCK_COMMENT) {
                // Block comments are added even when they sit on a single line.
                descriptors.add(FoldingDescriptor(node, node.textRange))
            } else if (type === AmperElementTypes.LINE_COMMENT) {
                // Because the walk goes both ways from this comment, every line comment in one run
                // computes the same start and end offsets.
                val psi = node.psi
                val range: Couple<PsiElement> = expandLineCommentsRange(psi)
                val startOffset = range.first.textRange.startOffset
                val endOffset = range.second.textRange.endOffset
                // A run that stays on one line, such as a lone // comment, produces no region.
                if (document.getLineNumber(startOffset) != document.getLineNumber(endOffset)) {
                    descriptors.add(FoldingDescriptor(node, TextRange(startOffset, endOffset)))
                }
            }

            // Recursion continues beneath every node, including ones just folded, so nested
            // objects and blocks get their own regions.
            for (child in node.getChildren(null)) {
                collectDescriptorsRecursively(child, document, descriptors)
            }
        }

        /**
         * Returns the first and last element of the contiguous run around anchor. For a lone
         * comment, both ends are the anchor itself.
         */
        fun expandLineCommentsRange(anchor: PsiElement): Couple<PsiElement> {
            return Couple.of<PsiElement>(
                findFurthestSiblingOfSameType(anchor, false),
                findFurthestSiblingOfSameType(anchor, true)
            )
        }

        // Walks siblings in one direction while they have the anchor's type; a line comment run ends at a blank line
        private fun findFurthestSiblingOfSameType(anchor: PsiElement, after: Boolean): PsiElement {
            var node: ASTNode? = anchor.node
            val type = node!!.elementType
            // last starts at the anchor, so the result is never null even when no sibling matches.
            var last: ASTNode = node
            while (node != null) {
                val elementType = node.elementType
                if (elementType === type) {
                    last = node
                } else if (elementType === TokenType.WHITE_SPACE) {
                    if (type === AmperElementTypes.LINE_COMMENT) {
                        val text = node.text
                        // Starting the search at index 1 ignores a newline right at the start,
                        // which only ends the comment's own line. A second newline means a blank
                        // line: "\n  " keeps the run going, but "\n\n" stops it.
                        val firstNewLine = text.indexOf('\n', startIndex = 1)
                        if (firstNewLine != -1) {
                            break
                        }
                    }
                } else if (!AmperTokenSets.COMMENTS.contains(elementType) || AmperTokenSets.COMMENTS.contains(type)) {
                    break
                }
                node = if (after) node.treeNext else node.treePrev
            }
            return last.psi
        }

        private fun spanMultipleLines(node: ASTNode, document: Document): Boolean {
            val range = node.textRange
            val endOffset = range.endOffset
            val startLine = document.getLineNumber(range.startOffset)
            // When the node ends exactly at the document's end, the last line index is used as the
            // end line. For example, a two-line document of length 10 with a node spanning 0..10
            // gives endLine 1, so the node spans multiple lines.
            val endLine = if (endOffset < document.textLength) document.getLineNumber(endOffset) else document.lineCount - 1
            return startLine < endLine
        }
    }
}

/** The block's context names as written, e.g. `@jvm @android`. */
fun getPresentableName(block: AmperContextBlock): String = block.contextNameList.joinToString(" ") { it.text }
