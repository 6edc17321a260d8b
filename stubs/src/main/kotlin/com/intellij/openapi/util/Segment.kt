// Stand-in for the IDE host's text segment: a span of offsets, such as a TextRange.
package com.intellij.openapi.util

interface Segment {
    val startOffset: Int
    val endOffset: Int
}
