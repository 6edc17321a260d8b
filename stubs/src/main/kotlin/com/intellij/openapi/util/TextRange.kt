// Stand-in for the IDE host's text range: a half-open [start, end) span of offsets.
package com.intellij.openapi.util

/**
 * No check here that 0 <= start <= end, unlike the IDE's TextRange, which rejects such a range
 * when it is built.
 */
open class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment {
    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset == endOffset

    fun contains(offset: Int): Boolean = offset in startOffset until endOffset
    fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset
    fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset
    fun intersects(range: TextRange): Boolean = startOffset <= range.endOffset && range.startOffset <= endOffset
    fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
    fun substring(text: String): String = text.substring(startOffset, endOffset)
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)

    override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode() = startOffset * 31 + endOffset
    override fun toString() = "($startOffset,$endOffset)"

    companion object {
        @JvmStatic fun from(offset: Int, length: Int) = TextRange(offset, offset + length)
    }
}
