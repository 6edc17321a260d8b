// Stand-in for the IDE host's code completion: the `completion.contributor`s registered for the file's language
// extend it by pattern with providers. Completion runs on a copy of the file with a dummy identifier at the caret;
// the contributors add the items that match their result's prefix (by default the text of the reference at the
// caret up to it, else the identifier characters and `@`, `-`, `+` just before it), the host's own contributor
// then adds the variants of the references there. The lookup shows each result's items sorted by its sorter and
// inserts the one chosen.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.Lookup
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.lookup.LookupElementWeigher
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.forLanguage
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReference
import com.intellij.psi.referencesAt
import com.intellij.util.ProcessingContext

enum class CompletionType { BASIC }

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val completionType: CompletionType, val offset: Int)

abstract class CompletionProvider<V : CompletionParameters> {
    abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
}

abstract class CompletionContributor {
    private val providers = mutableListOf<Triple<CompletionType, ElementPattern<out PsiElement>, CompletionProvider<CompletionParameters>>>()

    fun extend(type: CompletionType, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
        providers += Triple(type, place, provider)
    }

    /** Runs the providers whose pattern accepts the position. */
    open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        for ((type, place, provider) in providers) {
            val context = ProcessingContext()
            if (type == parameters.completionType && place.accepts(parameters.position, context)) provider.addCompletions(parameters, context, result)
        }
    }

    open fun beforeCompletion(context: CompletionInitializationContext) {}

    /** True when typing [typeChar] at [position] is to open completion. */
    open fun invokeAutoPopup(position: PsiElement, typeChar: Char): Boolean = false

    companion object {
        private val EP_NAME = ExtensionPointName<CompletionContributor>("com.intellij.completion.contributor")

        /** The contributors registered for [language] or for any language, in their order. */
        @JvmStatic
        fun forLanguage(language: Language): List<CompletionContributor> = EP_NAME.forLanguage(language)
    }
}

class CompletionInitializationContext(val file: PsiFile, editor: Editor, val startOffset: Int) {
    /** Where the chosen item ends: by default the end of the identifier at the caret. */
    var replacementOffset: Int = editor.document.text.let { text ->
        (startOffset until text.length).firstOrNull { !Character.isJavaIdentifierPart(text[it]) } ?: text.length
    }

    companion object {
        const val DUMMY_IDENTIFIER = CompletionUtil.DUMMY_IDENTIFIER_TRIMMED + " "
    }
}

object CompletionUtil {
    /** The dummy identifier put at the caret of the copy completion runs on, without its trailing space. */
    const val DUMMY_IDENTIFIER_TRIMMED = "IntellijIdeaRulezzz"

    /** The text of the reference at the caret from its start to the caret; null where there is none. */
    @JvmStatic
    fun findReferencePrefix(parameters: CompletionParameters): String? =
        parameters.position.containingFile.referencesAt(parameters.offset).firstOrNull()?.let { prefixOf(it, parameters.offset) }

    /** The reference prefix, else the run of identifier characters and `@`, `-`, `+` before the caret (`settings@jv`). */
    @JvmStatic
    fun findReferenceOrAlphanumericPrefix(parameters: CompletionParameters): String = findReferencePrefix(parameters) ?: run {
        val before = parameters.position.text.take(parameters.offset - parameters.position.textRange.startOffset)
        before.takeLastWhile { Character.isJavaIdentifierPart(it) || it in "@-+" }
    }

    internal fun prefixOf(reference: PsiReference, offset: Int): String {
        val start = reference.element.textRange.startOffset
        return reference.element.text.substring(reference.rangeInElement.startOffset, (offset - start).coerceAtLeast(reference.rangeInElement.startOffset))
    }
}

abstract class PrefixMatcher(val prefix: String) {
    abstract fun prefixMatches(name: String): Boolean
    open fun prefixMatches(element: LookupElement): Boolean = element.allLookupStrings.any(::prefixMatches)
    abstract fun cloneWithPrefix(prefix: String): PrefixMatcher
}

/** Names starting with the prefix, case aside. */
open class PlainPrefixMatcher(prefix: String) : PrefixMatcher(prefix) {
    override fun prefixMatches(name: String) = name.startsWith(prefix, ignoreCase = true)
    override fun cloneWithPrefix(prefix: String): PrefixMatcher = PlainPrefixMatcher(prefix)
}

class CompletionSorter private constructor(internal val weighers: List<LookupElementWeigher>) {
    fun weighBefore(beforeId: String, vararg weighers: LookupElementWeigher): CompletionSorter {
        val at = this.weighers.indexOfFirst { it.id == beforeId }.takeIf { it >= 0 } ?: this.weighers.size
        return CompletionSorter(this.weighers.take(at) + weighers + this.weighers.drop(at))
    }

    fun weigh(weigher: LookupElementWeigher) = CompletionSorter(weighers + weigher)

    @Suppress("UNCHECKED_CAST")
    internal val comparator: Comparator<LookupElement>
        get() = weighers.fold(compareBy { 0 }) { c, w -> c.thenComparing { a, b -> compareValues(w.weigh(a) as Comparable<Any>?, w.weigh(b)) } }

    companion object {
        /** Items whose lookup string starts with the prefix as typed first, then those of higher priority. */
        @JvmStatic
        fun defaultSorter(parameters: CompletionParameters, matcher: PrefixMatcher) = CompletionSorter(listOf(
            object : LookupElementWeigher("prefix") {
                override fun weigh(element: LookupElement) = element.allLookupStrings.none { it.startsWith(matcher.prefix) }
            },
            object : LookupElementWeigher("priority") {
                override fun weigh(element: LookupElement) = -((element as? PrioritizedLookupElement)?.priority ?: 0.0)
            },
        ))

        @JvmStatic fun emptySorter() = CompletionSorter(emptyList())
    }
}

/** [delegate] with a [priority]; higher comes first. */
class PrioritizedLookupElement private constructor(val delegate: LookupElement, val priority: Double) : LookupElement() {
    override val lookupString get() = delegate.lookupString
    override val allLookupStrings get() = delegate.allLookupStrings
    override fun getObject() = delegate.getObject()
    override fun renderElement(presentation: LookupElementPresentation) = delegate.renderElement(presentation)
    override fun handleInsert(context: InsertionContext) = delegate.handleInsert(context)

    companion object {
        @JvmStatic fun withPriority(element: LookupElement, priority: Double): LookupElement = PrioritizedLookupElement(element, priority)
    }
}

class CompletionResultSet internal constructor(val prefixMatcher: PrefixMatcher, private val sorter: CompletionSorter, private val process: CompletionProcess) {
    fun withPrefixMatcher(matcher: PrefixMatcher) = CompletionResultSet(matcher, sorter, process)
    fun withPrefixMatcher(prefix: String) = withPrefixMatcher(prefixMatcher.cloneWithPrefix(prefix))
    fun withRelevanceSorter(sorter: CompletionSorter) = CompletionResultSet(prefixMatcher, sorter, process)

    fun addElement(element: LookupElement) {
        if (prefixMatcher.prefixMatches(element)) process.items += CompletionProcess.Item(element, prefixMatcher.prefix, sorter)
    }

    fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach(::addElement)

    /** Each completion here runs once, with the prefix it started with. */
    fun restartCompletionOnPrefixChange(pattern: ElementPattern<String>) {}

    /** Runs the contributors after the current one now (with this result when [passResult]) and not again after. */
    fun runRemainingContributors(parameters: CompletionParameters, passResult: Boolean) = process.runRemaining(parameters, takeIf { passResult })
}

internal class CompletionProcess(private val contributors: List<CompletionContributor>) {
    class Item(val element: LookupElement, val prefix: String, val sorter: CompletionSorter)

    val items = mutableListOf<Item>()
    private var next = 0

    fun runRemaining(parameters: CompletionParameters, result: CompletionResultSet?) {
        while (next < contributors.size) contributors[next++].fillCompletionVariants(parameters, result ?: defaultResult(parameters))
    }

    private fun defaultResult(parameters: CompletionParameters) = PlainPrefixMatcher(CompletionUtil.findReferenceOrAlphanumericPrefix(parameters))
        .let { CompletionResultSet(it, CompletionSorter.defaultSorter(parameters, it), this) }
}

/** The host's own contributor: the variants of the references at the caret, matched from each one's start. */
private object ReferenceCompletionContributor : CompletionContributor() {
    override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        for (reference in parameters.position.containingFile.referencesAt(parameters.offset)) {
            val set = result.withPrefixMatcher(CompletionUtil.prefixOf(reference, parameters.offset))
            for (variant in reference.variants) set.addElement(when (variant) {
                is LookupElement -> variant
                is PsiFileSystemItem -> LookupElementBuilder.create(variant, variant.name)
                else -> LookupElementBuilder.create(variant.toString())
            })
        }
    }
}

/** Completion at the caret of an editor, as the host's completion action runs it. */
class CodeCompletionHandlerBase(private val completionType: CompletionType) {
    fun invokeCompletion(editor: Editor, file: PsiFile): LookupImpl {
        val offset = editor.caretModel.offset
        val contributors = CompletionContributor.forLanguage(file.language) + ReferenceCompletionContributor
        val context = CompletionInitializationContext(file, editor, offset)
        contributors.forEach { it.beforeCompletion(context) }
        val text = editor.document.text
        val copyText = text.take(offset) + CompletionInitializationContext.DUMMY_IDENTIFIER + text.drop(offset)
        val copy = PsiFileFactory.getInstance(file.project).createFileFromText(file.name, file.language, copyText)
        (copy as PsiFileBase).original = file
        val parameters = CompletionParameters(copy.findElementAt(offset)!!, file, completionType, offset)
        val process = CompletionProcess(contributors)
        process.runRemaining(parameters, null)
        val sorted = process.items.groupBy { it.sorter }.flatMap { (sorter, items) ->
            items.sortedBy { it.element.lookupString }.sortedWith(compareBy(sorter.comparator) { it.element })
        }.distinctBy { item -> LookupElementPresentation().also(item.element::renderElement).let { item.element.lookupString to it.itemText } } // one row per look
        return LookupImpl(editor, file, file.findElementAt(offset), sorted, context.replacementOffset)
    }
}

/** The lookup shown after completion: the items, each with the prefix it matched. */
class LookupImpl internal constructor(
    private val editor: Editor, override val psiFile: PsiFile, override val psiElement: PsiElement?,
    private val matched: List<CompletionProcess.Item>, private val replacementOffset: Int,
) : Lookup {
    val items: List<LookupElement> get() = matched.map { it.element }

    /** What typing [c] does: the registered char filters decide, else identifier characters extend the prefix and others close the lookup. */
    fun charFilterResult(c: Char): CharFilter.Result =
        charFilters.extensionList.firstNotNullOfOrNull { it.acceptChar(c, matched.firstOrNull()?.prefix?.length ?: 0, this) }
            ?: if (Character.isJavaIdentifierPart(c)) CharFilter.Result.ADD_TO_PREFIX else CharFilter.Result.HIDE_LOOKUP

    /** Replaces the prefix of [item] (and the identifier after the caret) with it, runs its insert handler and puts the caret after it. */
    fun finishLookup(item: LookupElement, completionChar: Char = '\n') {
        val start = editor.caretModel.offset - matched.first { it.element === item }.prefix.length
        editor.document.replaceString(start, replacementOffset, item.lookupString)
        PsiDocumentManager.getInstance(psiFile.project).commitDocument(editor.document)
        editor.caretModel.moveToOffset(start + item.lookupString.length)
        val context = InsertionContext(psiFile, editor, completionChar, start, start + item.lookupString.length)
        item.handleInsert(context)
        context.finish()
        PsiDocumentManager.getInstance(psiFile.project).commitDocument(editor.document)
        editor.caretModel.moveToOffset(context.tailOffset)
    }

    private companion object {
        val charFilters = ExtensionPointName<CharFilter>("com.intellij.lookup.charFilter")
    }
}
