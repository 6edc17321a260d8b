// Stand-in for the IDE host's folding: a language's builder (`lang.foldingBuilder`) gives the
// foldable ranges of a file and the text shown when one is folded.
package com.intellij.lang.folding

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

interface FoldingBuilder {
    fun buildFoldRegions(node: ASTNode, document: Document): Array<FoldingDescriptor>
    fun getPlaceholderText(node: ASTNode): String?
    fun isCollapsedByDefault(node: ASTNode): Boolean
}

class FoldingDescriptor(val element: ASTNode, val range: TextRange)
