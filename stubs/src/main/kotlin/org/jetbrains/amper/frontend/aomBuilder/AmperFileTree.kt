// Stand-in for the build tool's frontend library: the value tree of a project, module or template
// file, read through the PSI and the JSON-like walker of the file's language.
package org.jetbrains.amper.frontend.aomBuilder

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parents
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.extension.adapters.JsonValueAdapter
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.api.TraceableString
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.problems.reporting.ProblemReporter
import org.jetbrains.amper.problems.reporting.SimpleBuildProblem

/** A value of a file; [psi] is the element it was read from. */
internal sealed class TreeNode(val psi: PsiElement)

internal class TreeScalar(psi: PsiElement, val text: String) : TreeNode(psi) {
    val traceable get() = TraceableString(text, PsiTrace(psi))
}

internal class TreeList(psi: PsiElement, val items: List<TreeNode>) : TreeNode(psi)

/** [namePsi] is the key, [value] is null for an empty value. */
internal class TreeProperty(val name: String, val namePsi: PsiElement, val value: TreeNode?) {
    /** The property element itself. */
    val psi: PsiElement get() = JsonLikePsiWalker.getWalker(namePsi)?.getParentPropertyAdapter(namePsi)?.delegate ?: namePsi
}

internal class TreeObject(psi: PsiElement, val properties: List<TreeProperty>) : TreeNode(psi) {
    operator fun get(name: String): TreeNode? = properties.lastOrNull { it.name == name }?.value
    fun scalar(name: String): String? = (get(name) as? TreeScalar)?.text
}

internal fun VirtualFile.toPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)

/**
 * The root value of [file] (an empty object for an empty file), through the walker registered for
 * its language; syntax errors are reported. Null when no walker reads the language.
 */
internal fun readTree(file: PsiFile, problemReporter: ProblemReporter): TreeNode? {
    PsiTreeUtil.findChildrenOfType(file, PsiErrorElement::class.java).forEach {
        problemReporter.reportMessage(SimpleBuildProblem("syntax.error", PsiBuildProblemSource(it), it.errorDescription))
    }
    val walker = JsonLikePsiWalker.getWalker(file) ?: return null
    return walker.getRoots(file)?.firstOrNull()?.let(walker::createValueAdapter)?.toTree(walker) ?: TreeObject(file, emptyList())
}

private fun JsonValueAdapter.toTree(walker: JsonLikePsiWalker): TreeNode {
    asObject?.let { obj ->
        return TreeObject(delegate, obj.propertyList.map { p ->
            TreeProperty(p.name.orEmpty() + contexts(p.delegate, delegate), p.nameValueAdapter?.delegate ?: p.delegate, p.values.firstOrNull()?.toTree(walker))
        })
    }
    asArray?.let { array -> return TreeList(delegate, array.elements.map { it.toTree(walker) }) }
    val text = walker.getNodeTextForValidation(delegate).trim()
    return TreeScalar(delegate, INVOCATION.matchEntire(text)?.groupValues?.get(1) ?: text)
}

/** An invocation such as `maven("g:a:v")` or `module("../lib")` (.amper files) stands for its argument. */
private val INVOCATION = Regex("""\w+\(\s*"([^"]*)"\s*\)""")

private val CONTEXT_NAME = Regex("@[\\w-]+")

/** Context names (`@jvm`) between a property and its object qualify its key, as `key@jvm` does in YAML. */
private fun contexts(property: PsiElement, container: PsiElement): String = property.parents(false).takeWhile { it != container }
    .flatMap { it.children.filter { child -> child.text.matches(CONTEXT_NAME) } }.joinToString("") { it.text }
