// Stand-in for the build tool's frontend library: the value tree of a project, module or template
// file, read through the PSI and the JSON-like walker of the file's language.
package org.jetbrains.amper.frontend.aomBuilder

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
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
import java.nio.file.Path

/** A value of a file; [psi] is the element it was read from. */
internal sealed class TreeNode(val psi: PsiElement)

internal class TreeScalar(psi: PsiElement, val text: String) : TreeNode(psi) {
    val traceable get() = TraceableString(text, PsiTrace(psi))
}

internal class TreeList(psi: PsiElement, val items: List<TreeNode>) : TreeNode(psi)

/** [namePsi] is the key, [psi] the property element itself, [value] is null for an empty value. */
internal class TreeProperty(val name: String, val namePsi: PsiElement, val psi: PsiElement, val value: TreeNode?)

internal class TreeObject(psi: PsiElement, val properties: List<TreeProperty>) : TreeNode(psi) {
    operator fun get(name: String): TreeNode? = properties.lastOrNull { it.name == name }?.value
    fun scalar(name: String): String? = (get(name) as? TreeScalar)?.text
    fun property(name: String): TreeProperty? = properties.lastOrNull { it.name == name }
}

internal fun VirtualFile.toPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)

/** The root value of this file through its PSI (see [readTree]); null when it has no PSI or no walker reads it. */
internal fun VirtualFile.readTree(project: Project, problemReporter: ProblemReporter): TreeNode? = toPsiFile(project)?.let { readTree(it, problemReporter) }

/** An `apply:` item of a module file, the template path it names and the file there, if any. */
internal data class AppliedTemplate(val item: TreeScalar, val path: Path, val file: VirtualFile?)

/** The templates a module file's [tree] applies, in order, their paths resolved against the module's [moduleDir]. */
internal fun appliedTemplates(tree: TreeObject, moduleDir: Path, fileSystem: VirtualFileSystem): List<AppliedTemplate> =
    (tree["apply"] as? TreeList)?.items.orEmpty().filterIsInstance<TreeScalar>().map { item ->
        val path = moduleDir.resolve(item.text).normalize()
        AppliedTemplate(item, path, fileSystem.findFileByPath(path.toString()))
    }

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
            TreeProperty(p.name.orEmpty() + contexts(p.delegate, delegate), p.nameValueAdapter?.delegate ?: p.delegate, p.delegate, p.values.firstOrNull()?.toTree(walker))
        })
    }
    asArray?.let { array -> return TreeList(delegate, array.elements.map { it.toTree(walker) }) }
    val text = walker.getNodeTextForValidation(delegate).trim()
    return TreeScalar(delegate, INVOCATION.matchEntire(text)?.takeIf { delegate.containingFile.name.endsWith(".amper") }?.groupValues?.get(1) ?: text)
}

/** An invocation such as `maven("g:a:v")` or `module("../lib")` stands for its argument in .amper files; YAML has no such syntax. */
private val INVOCATION = Regex("""\w+\(\s*"([^"]*)"\s*\)""")

private val CONTEXT_NAME = Regex("@[\\w-]+")

/** Context names (`@jvm`) between a property and its object qualify its key, as `key@jvm` does in YAML. */
private fun contexts(property: PsiElement, container: PsiElement): String = property.parents(false).takeWhile { it != container }
    .flatMap { it.children.filter { child -> child.text.matches(CONTEXT_NAME) } }.joinToString("") { it.text }
