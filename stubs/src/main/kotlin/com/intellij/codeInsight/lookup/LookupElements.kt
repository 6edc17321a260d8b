// Stand-in for the IDE host's completion items: lookup strings for an object, how the item is shown and what
// runs after it is inserted; weighers that sort items, the lookup showing them and filters of the characters
// typed while it is shown.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import javax.swing.Icon

abstract class LookupElement {
    abstract val lookupString: String
    /** The strings the item is matched by. */
    open val allLookupStrings: Set<String> get() = setOf(lookupString)
    open fun getObject(): Any = this
    open fun renderElement(presentation: LookupElementPresentation) {
        presentation.itemText = lookupString
    }
    open fun handleInsert(context: InsertionContext) {}
}

class LookupElementPresentation {
    var itemText: String? = null
    var tailText: String? = null
    var typeText: String? = null
}

class LookupElementBuilder private constructor(private val d: Data) : LookupElement() {
    private data class Data(
        val obj: Any, val lookupString: String, val strings: Set<String> = setOf(lookupString),
        val insertHandler: InsertHandler<LookupElement>? = null, val presentableText: String? = null, val typeText: String? = null,
        val psiElement: PsiElement? = null, val tailText: String? = null,
    )

    override val lookupString: String get() = d.lookupString
    override val allLookupStrings: Set<String> get() = d.strings
    override fun getObject(): Any = d.obj

    /** Icons are not shown here. */
    fun withIcon(icon: Icon?) = LookupElementBuilder(d)
    fun withInsertHandler(handler: InsertHandler<LookupElement>?) = LookupElementBuilder(d.copy(insertHandler = handler))
    fun withPresentableText(text: String) = LookupElementBuilder(d.copy(presentableText = text))
    fun withTypeText(text: String?) = LookupElementBuilder(d.copy(typeText = text))
    fun withLookupString(s: String) = LookupElementBuilder(d.copy(strings = d.strings + s))
    fun withLookupStrings(strings: Collection<String>) = LookupElementBuilder(d.copy(strings = d.strings + strings))
    fun withPsiElement(element: PsiElement?) = LookupElementBuilder(d.copy(psiElement = element))
    fun withTailText(text: String?, grayed: Boolean) = LookupElementBuilder(d.copy(tailText = text))
    /** Whether a single item may be inserted without showing the lookup; every item here is shown. */
    fun withAutoCompletionPolicy(policy: AutoCompletionPolicy) = LookupElementBuilder(d)
    val psiElement: PsiElement? get() = d.psiElement

    override fun renderElement(presentation: LookupElementPresentation) {
        presentation.itemText = d.presentableText ?: d.lookupString
        presentation.typeText = d.typeText
        presentation.tailText = d.tailText
    }

    override fun handleInsert(context: InsertionContext) {
        d.insertHandler?.handleInsert(context, this)
    }

    companion object {
        @JvmStatic fun create(obj: Any, lookupString: String) = LookupElementBuilder(Data(obj, lookupString))
        @JvmStatic fun create(lookupString: String) = create(lookupString, lookupString)
        @JvmStatic fun createWithSmartPointer(lookupString: String, element: PsiElement) = create(element, lookupString).withPsiElement(element)
    }
}

enum class AutoCompletionPolicy { SETTINGS_DEPENDENT, NEVER_AUTOCOMPLETE }

/** Orders items by its weight, lower first. */
abstract class LookupElementWeigher(val id: String) {
    abstract fun weigh(element: LookupElement): Comparable<*>?
}

/** The list of completion items shown in an editor. */
interface Lookup {
    val psiFile: PsiFile?
    /** The element at the caret. */
    val psiElement: PsiElement?
}

/** Decides what typing a character does while a lookup is shown; registered as `lookup.charFilter`. */
abstract class CharFilter {
    enum class Result { ADD_TO_PREFIX, HIDE_LOOKUP }

    /** Null leaves the decision to the other filters. */
    abstract fun acceptChar(c: Char, prefixLength: Int, lookup: Lookup?): Result?
}
