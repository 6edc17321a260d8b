// Stand-in for the IDE host's element patterns: conditions on a PSI element, its type and its parents; string patterns.
package com.intellij.patterns

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
    fun accepts(o: Any?): Boolean = accepts(o, ProcessingContext())
    fun accepts(o: Any?, context: ProcessingContext?): Boolean
}

class PsiElementPattern<T : PsiElement> internal constructor(
    private val type: Class<T>,
    private val conditions: List<(PsiElement, ProcessingContext?) -> Boolean> = emptyList(),
) : ElementPattern<T> {
    override fun accepts(o: Any?, context: ProcessingContext?): Boolean = type.isInstance(o) && conditions.all { it(o as PsiElement, context) }

    private fun and(condition: (PsiElement, ProcessingContext?) -> Boolean) = PsiElementPattern(type, conditions + condition)

    fun with(condition: PatternCondition<in T>): PsiElementPattern<T> = and { e, c -> condition.accepts(type.cast(e), c) }
    fun withElementType(types: TokenSet): PsiElementPattern<T> = and { e, _ -> e.node?.elementType?.let { it in types } == true }
    fun withParent(parent: Class<out PsiElement>): PsiElementPattern<T> = withSuperParent(1, parent)
    fun withParent(parent: ElementPattern<*>): PsiElementPattern<T> = and { e, c -> parent.accepts(e.parent, c) }
    fun withText(text: ElementPattern<String>): PsiElementPattern<T> = and { e, c -> text.accepts(e.text, c) }
    fun withSuperParent(level: Int, parent: Class<out PsiElement>): PsiElementPattern<T> =
        and { e, _ -> parent.isInstance(generateSequence(e) { it.parent }.elementAtOrNull(level)) }
    /** This pattern and at least one of [patterns]. */
    fun andOr(vararg patterns: ElementPattern<*>): PsiElementPattern<T> = and { e, c -> patterns.any { it.accepts(e, c) } }
}

object PlatformPatterns {
    @JvmStatic fun psiElement(): PsiElementPattern<PsiElement> = PsiElementPattern(PsiElement::class.java)
    @JvmStatic fun <T : PsiElement> psiElement(type: Class<T>): PsiElementPattern<T> = PsiElementPattern(type)
    @JvmStatic fun psiElement(type: IElementType): PsiElementPattern<PsiElement> = psiElement().withElementType(TokenSet.create(type))
}

class StringPattern internal constructor(private val condition: (String) -> Boolean = { true }) : ElementPattern<String> {
    override fun accepts(o: Any?, context: ProcessingContext?): Boolean = o is String && condition(o)
    fun longerThan(length: Int) = StringPattern { condition(it) && it.length > length }
    fun startsWith(prefix: String) = StringPattern { condition(it) && it.startsWith(prefix) }
    fun contains(text: String) = StringPattern { condition(it) && text in it }
    fun andNot(pattern: ElementPattern<*>) = StringPattern { condition(it) && !pattern.accepts(it) }
}

object StandardPatterns {
    @JvmStatic fun string() = StringPattern()
}
