// Stand-in for the IDE host's preview of a fix or intention; the example shows none.
package com.intellij.codeInsight.intention.preview

open class IntentionPreviewInfo {
    companion object {
        @JvmField val EMPTY = IntentionPreviewInfo()
    }
}
