// Stand-in for the IDE host's PSI tree helpers: parents, children and leaves of a type, and the
// Kotlin extensions over them.
package com.intellij.psi.util

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.tree.IElementType
import kotlin.reflect.KClass

object PsiTreeUtil {
    @JvmStatic
    @JvmOverloads
    fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? =
        element?.parents(!strict)?.firstOrNull { aClass.isInstance(it) }?.let(aClass::cast)

    @JvmStatic
    fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, aClass: Class<T>): List<T> =
        element?.allChildren()?.filter { aClass.isInstance(it) }?.map(aClass::cast)?.toList().orEmpty()

    @JvmStatic
    fun <T : PsiElement> findChildOfType(element: PsiElement?, aClass: Class<T>): T? = findChildrenOfType(element, aClass).firstOrNull()

    /** Descendants of the type, depth first, not below a match. */
    @JvmStatic
    fun <T : PsiElement> findChildrenOfType(element: PsiElement?, aClass: Class<T>): Collection<T> {
        val result = ArrayList<T>()
        // The search stops at a match and does not look inside it; the IntelliJ Platform's
        // findChildrenOfType also returns matches nested inside another match.
        fun visit(e: PsiElement): Unit = e.allChildren().forEach { if (aClass.isInstance(it)) result += aClass.cast(it) else visit(it) }
        element?.let(::visit)
        return result
    }

    @JvmStatic
    fun getDeepestFirst(element: PsiElement): PsiElement = generateSequence(element) { it.firstChild }.last()

    @JvmStatic
    fun getDeepestLast(element: PsiElement): PsiElement = generateSequence(element) { it.lastChild }.last()

    @JvmStatic
    fun nextLeaf(element: PsiElement): PsiElement? =
        element.parents(true).takeWhile { it !is PsiFile }.firstNotNullOfOrNull { it.nextSibling }?.let(::getDeepestFirst)

    @JvmStatic
    fun skipWhitespacesAndCommentsForward(element: PsiElement?): PsiElement? =
        element?.siblings(withSelf = false)?.firstOrNull { it !is PsiWhiteSpace && it !is PsiComment }

    @JvmStatic
    fun isAncestor(ancestor: PsiElement?, element: PsiElement, strict: Boolean): Boolean =
        ancestor != null && element.parents(!strict).any { it == ancestor }

    /** The element of [copy] at the place [element] has in its own file. */
    @JvmStatic
    fun <T : PsiElement> findSameElementInCopy(element: T?, copy: PsiFile): T? {
        val path = element?.parents(true)?.takeWhile { it !is PsiFile }?.map { it.node.treeParent.getChildren(null).indexOf(it.node) }?.toList() ?: return null
        var node = copy.node
        for (index in path.asReversed()) node = node.getChildren(null).getOrNull(index) ?: return null
        @Suppress("UNCHECKED_CAST")
        return node.psi as T
    }

    private fun PsiElement.allChildren(): Sequence<PsiElement> = generateSequence(firstChild) { it.nextSibling }
}

val PsiElement.startOffset: Int get() = textRange.startOffset
val PsiElement.endOffset: Int get() = textRange.endOffset
val PsiElement?.elementType: IElementType? get() = this?.node?.elementType

fun PsiElement.parents(withSelf: Boolean): Sequence<PsiElement> = generateSequence(if (withSelf) this else parent) { if (it is PsiFile) null else it.parent }

fun PsiElement.siblings(forward: Boolean = true, withSelf: Boolean = true): Sequence<PsiElement> =
    generateSequence(if (withSelf) this else if (forward) nextSibling else prevSibling) { if (forward) it.nextSibling else it.prevSibling }

inline fun <reified T : PsiElement> PsiElement.parentOfType(withSelf: Boolean = false): T? = PsiTreeUtil.getParentOfType(this, T::class.java, !withSelf)

inline fun <reified T : PsiElement> PsiElement.parentsOfType(withSelf: Boolean = true): Sequence<T> = parents(withSelf).filterIsInstance<T>()

fun PsiElement.parentOfTypes(vararg classes: KClass<out PsiElement>, withSelf: Boolean = false): PsiElement? =
    parents(withSelf).firstOrNull { e -> classes.any { it.isInstance(e) } }

inline fun <reified T : PsiElement> PsiElement.childrenOfType(): List<T> = PsiTreeUtil.getChildrenOfTypeAsList(this, T::class.java)

fun PsiElement.firstLeaf(): PsiElement = PsiTreeUtil.getDeepestFirst(this)
fun PsiElement.lastLeaf(): PsiElement = PsiTreeUtil.getDeepestLast(this)
fun PsiElement.nextLeaf(): PsiElement? = PsiTreeUtil.nextLeaf(this)
