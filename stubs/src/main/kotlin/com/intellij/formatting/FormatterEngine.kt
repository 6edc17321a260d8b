// Stand-in for the IDE host's formatter: lays out anew the whitespace between the leaf blocks of a
// formatting model and writes it into the file's tree.
package com.intellij.formatting

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.TokenType
import com.intellij.psi.codeStyle.CommonCodeStyleSettings

internal object FormatterEngine {
    private class Leaf(val path: List<Block>, val text: String)

    /**
     * Each gap between two leaves in [range] (or at its ends) gets the line breaks and spaces that the spacing of the
     * leaves' nearest common block asks for (the text's own where it gives none), a line break where
     * a wrap asks for one, and after a line break the indent of the nearest enclosing block that
     * starts a line plus the indents of the blocks starting at the leaf. Then blocks sharing an
     * alignment are moved right to the column of the rightmost.
     */
    fun format(file: PsiFile, root: Block, range: TextRange, common: CommonCodeStyleSettings) {
        val text = file.text
        val leaves = ArrayList<Leaf>()
        fun collect(path: List<Block>) {
            val children = path.last().getSubBlocks()
            if (children.isEmpty()) leaves += Leaf(path, path.last().getTextRange().substring(text)) else children.forEach { collect(path + it) }
        }
        collect(listOf(root))
        val starts = leaves.map { it.path.last().getTextRange().startOffset }
        val firstLeaf = HashMap<Int, Int>().apply { starts.forEachIndexed { i, start -> putIfAbsent(start, i) } }
        fun firstLeafOf(block: Block) = firstLeaf.getValue(block.getTextRange().startOffset)
        val gaps = (0..leaves.size).map { i -> TextRange(if (i == 0) 0 else leaves[i - 1].path.last().getTextRange().endOffset, starts.getOrElse(i) { text.length }) }
        val spaces = gaps.map { it.substring(text) }.toMutableList()
        fun inRange(i: Int) = spaces[i].isBlank() && gaps[i].endOffset >= range.startOffset && gaps[i].startOffset <= range.endOffset
        fun column(i: Int): Int {
            var column = 0
            for (j in i downTo 0) {
                for (part in listOfNotNull(spaces[j], leaves.getOrNull(j - 1)?.text)) {
                    if ('\n' in part) return column + part.length - part.lastIndexOf('\n') - 1
                    column += part.length
                }
            }
            return column
        }
        fun indent(i: Int): Int {
            val path = leaves[i].path
            val base = path.indexOfLast { block -> firstLeafOf(block).let { it < i && (it == 0 || '\n' in spaces[it]) } }
            val outer = if (base < 0) 0 else column(firstLeafOf(path[base]))
            return outer + path.drop(maxOf(base, 0) + 1).filter { it.getTextRange().startOffset == starts[i] }.sumOf {
                when (it.getIndent()?.type) {
                    Indent.Type.NORMAL -> common.indentOptions.INDENT_SIZE
                    Indent.Type.CONTINUATION -> common.indentOptions.CONTINUATION_INDENT_SIZE
                    else -> 0
                }
            }
        }
        val seenWraps = HashSet<Wrap>()
        for ((i, leaf) in leaves.withIndex()) {
            val wraps = leaf.path.filter { it.getTextRange().startOffset == starts[i] }.mapNotNull { it.getWrap() }
                .filter { !seenWraps.add(it) || it.wrapFirstElement }
            if (i == 0 || !inRange(i)) continue
            val previous = leaves[i - 1]
            val k = leaf.path.indices.first { previous.path[it] !== leaf.path[it] }
            val spacing = leaf.path[k - 1].getSpacing(previous.path[k], leaf.path[k])
            val old = spaces[i]
            val oldLineFeeds = old.count { it == '\n' }
            var lineFeeds = when {
                spacing == null -> oldLineFeeds
                spacing.keepLineBreaks -> maxOf(spacing.minLineFeeds, minOf(oldLineFeeds, spacing.keepBlankLines + 1))
                else -> spacing.minLineFeeds
            }
            val blanks = if (spacing == null) old else " ".repeat(old.length.coerceIn(spacing.minSpaces, spacing.maxSpaces))
            val tooLong = column(i - 1) + previous.text.length + blanks.length + leaf.text.substringBefore('\n').length > common.RIGHT_MARGIN
            if (lineFeeds == 0 && wraps.any { it.type == WrapType.ALWAYS || it.type != WrapType.NONE && tooLong }) lineFeeds = 1
            spaces[i] = if (lineFeeds > 0) "\n".repeat(lineFeeds) + " ".repeat(indent(i)) else blanks
        }
        val alignments = LinkedHashMap<Alignment, MutableList<Int>>()
        fun visit(block: Block) {
            block.getAlignment()?.let { alignments.getOrPut(it) { ArrayList() } += firstLeafOf(block) }
            block.getSubBlocks().forEach(::visit)
        }
        visit(root)
        var rounds = 0
        do {
            var moved = false
            for (members in alignments.values) {
                val target = members.maxOf(::column)
                for (i in members.filter(::inRange)) column(i).takeIf { it < target }?.let { spaces[i] += " ".repeat(target - it); moved = true }
            }
        } while (moved && ++rounds < 10)
        for (i in leaves.indices.reversed()) if (spaces[i] != gaps[i].substring(text)) replaceGap(file, gaps[i], spaces[i])
    }

    /** Puts [whitespace] in place of the whitespace leaves in [gap], as a sibling of the outermost node starting after it. */
    private fun replaceGap(file: PsiFile, gap: TextRange, whitespace: String) {
        val root = file.node
        var left = gap.length
        while (left > 0) {
            val leaf = root.findLeafElementAt(gap.startOffset)!!
            left -= leaf.textLength
            leaf.treeParent.removeChild(leaf)
        }
        if (whitespace.isEmpty()) return
        var anchor = root.findLeafElementAt(gap.startOffset)
        while (anchor != null && anchor.treeParent !== root && anchor.treeParent.startOffset == anchor.startOffset) anchor = anchor.treeParent
        (anchor?.treeParent ?: root).addLeaf(TokenType.WHITE_SPACE, whitespace, anchor)
    }
}
