// Stand-in for the IDE host's completion items: a lookup string for an object, with an icon and an
// insert handler run after the item is inserted.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import javax.swing.Icon

abstract class LookupElement {
    abstract val lookupString: String
}

class LookupElementBuilder private constructor(
    val `object`: Any,
    override val lookupString: String,
    val icon: Icon?,
    val insertHandler: InsertHandler<LookupElement>?,
) : LookupElement() {
    fun withIcon(icon: Icon?) = LookupElementBuilder(`object`, lookupString, icon, insertHandler)
    fun withInsertHandler(handler: InsertHandler<LookupElement>) = LookupElementBuilder(`object`, lookupString, icon, handler)

    companion object {
        @JvmStatic fun create(obj: Any, lookupString: String) = LookupElementBuilder(obj, lookupString, null, null)
    }
}
