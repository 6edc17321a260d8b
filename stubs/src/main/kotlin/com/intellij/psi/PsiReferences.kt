// Stand-in for the IDE host's references: a base class for references of one element, and references
// contributed by the `psi.referenceContributor` extensions registered in plugin.xml for a language.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.forLanguage
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.patterns.ElementPattern
import com.intellij.util.IncorrectOperationException
import com.intellij.util.ProcessingContext

/** A reference from [myElement] (the part [range], by default its text without quotes). */
abstract class PsiReferenceBase<T : PsiElement>(private val myElement: T, private val range: TextRange? = null, private val soft: Boolean = false) : PsiReference {
    override fun getElement(): T = myElement
    override fun getRangeInElement(): TextRange = range ?: myElement.text.let {
        if (it.length > 1 && StringUtil.isQuotedString(it)) TextRange(1, it.length - 1) else TextRange(0, it.length)
    }
    override fun getCanonicalText(): String = rangeInElement.substring(myElement.text)
    override fun handleElementRename(newElementName: String): PsiElement = throw IncorrectOperationException("Cannot rename $this")
    override fun isReferenceTo(element: PsiElement): Boolean = myElement.manager.areElementsEquivalent(resolve(), element)
    override fun isSoft(): Boolean = soft
}

abstract class PsiReferenceProvider {
    abstract fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference>
}

open class PsiReferenceRegistrar {
    internal val providers = mutableListOf<Pair<ElementPattern<*>, PsiReferenceProvider>>()

    fun registerReferenceProvider(pattern: ElementPattern<out PsiElement>, provider: PsiReferenceProvider) {
        providers += pattern to provider
    }
}

abstract class PsiReferenceContributor {
    abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}

/** What elements that take contributed references (YAML scalars and keys) return as their references. */
object ReferenceProvidersRegistry {
    private val contributors = ExtensionPointName<PsiReferenceContributor>("com.intellij.psi.referenceContributor")
    private val registrars = HashMap<Language, PsiReferenceRegistrar>()

    @JvmStatic
    fun getReferencesFromProviders(element: PsiElement): Array<PsiReference> {
        val registrar = synchronized(registrars) {
            registrars.getOrPut(element.language) {
                PsiReferenceRegistrar().also { registrar ->
                    contributors.forLanguage(element.language).forEach { it.registerReferenceProviders(registrar) }
                }
            }
        }
        return registrar.providers.filter { it.first.accepts(element, ProcessingContext()) }
            .flatMap { it.second.getReferencesByElement(element, ProcessingContext()).asList() }.toTypedArray()
    }
}

/** The references of the element at [offset] (relative to this element) and of those above it, whose range holds [offset]. */
fun PsiElement.referencesAt(offset: Int): List<PsiReference> =
    generateSequence(findElementAt(offset)) { if (it === this) null else it.parent }.flatMap { e ->
        e.references.filter { it.rangeInElement.shiftRight(e.textRange.startOffset - textRange.startOffset).containsOffset(offset) }
    }.toList()

class PsiElementResolveResult(override val element: PsiElement) : ResolveResult

interface ResolveResult {
    val element: PsiElement?

    companion object {
        @JvmField val EMPTY_ARRAY = arrayOf<ResolveResult>()
    }
}
