// Stand-in for the build tool's frontend library: the value tree of a module file, or of a template with the
// modules that apply it, and the refiner that picks the values in effect in some contexts.
package org.jetbrains.amper.frontend.diagnostics

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.amper.frontend.aomBuilder.TreeList
import org.jetbrains.amper.frontend.aomBuilder.TreeNode
import org.jetbrains.amper.frontend.aomBuilder.TreeObject
import org.jetbrains.amper.frontend.aomBuilder.TreeScalar
import org.jetbrains.amper.frontend.aomBuilder.appliedTemplates
import org.jetbrains.amper.frontend.aomBuilder.readTree
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.project.AmperProjectContext
import org.jetbrains.amper.frontend.project.moduleFileNames
import org.jetbrains.amper.frontend.tree.ListValue
import org.jetbrains.amper.frontend.tree.MapLikeValue
import org.jetbrains.amper.frontend.tree.ScalarValue
import org.jetbrains.amper.frontend.tree.TreeValue
import org.jetbrains.amper.problems.reporting.ProblemReporter

data class AmperModuleTree(val tree: MapLikeValue, val refiner: TreeRefiner)

/**
 * The values of a module [file] after those of the templates it applies; or those of a template [file] before
 * those of each module applying it (its file and the templates it applies later), which get the module file's
 * path as a context, so that values of two modules never take precedence over each other. Values under a
 * qualified key (`settings@jvm`, or `@jvm` in .amper files) have the platform as a context. Null when the file
 * cannot be read.
 */
fun readAmperModuleTree(problemReporter: ProblemReporter, context: AmperProjectContext, file: VirtualFile): AmperModuleTree? {
    fun read(f: VirtualFile) = f.readTree(context.project, problemReporter) as? TreeObject
    fun applied(module: VirtualFile, tree: TreeObject) = appliedTemplates(tree, module.toNioPath().parent, context.projectRootDir.fileSystem).mapNotNull { it.file }
    val own = read(file) ?: return null
    val sources = if (file.name in moduleFileNames) (applied(file, own).mapNotNull(::read) + own).map { it.toValue(emptySet()) }
    else listOf(own.toValue(emptySet())) + context.amperModuleFiles.flatMap { module ->
        val tree = read(module) ?: return@flatMap emptyList()
        val templates = applied(module, tree)
        val index = templates.indexOfFirst { it.path == file.path }
        if (index < 0) emptyList() else (templates.drop(index + 1).mapNotNull(::read) + tree).map { it.toValue(setOf(module.path)) }
    }
    return AmperModuleTree(combine(sources.map { it as MapLikeValue }), TreeRefiner())
}

private fun TreeNode.toValue(contexts: Set<String>): TreeValue<*> = when (this) {
    is TreeScalar -> ScalarValue(text, PsiTrace(psi), contexts)
    is TreeList -> ListValue(items.map { it.toValue(contexts) }, PsiTrace(psi), contexts)
    is TreeObject -> MapLikeValue(properties.mapNotNull { p ->
        p.value?.toValue(contexts + p.name.split('@').drop(1))?.let { MapLikeValue.Property(p.name.substringBefore('@'), PsiTrace(p.psi), it) }
    }, PsiTrace(psi), contexts)
}

/** One object of the properties of [maps] in order; the objects under one key are combined likewise. */
private fun combine(maps: List<MapLikeValue>): MapLikeValue {
    val properties = maps.flatMap { it.value }
    val objects = properties.filter { it.value is MapLikeValue }.groupBy { it.key }
    return MapLikeValue(properties.mapNotNull { p ->
        val same = objects[p.key]
        when {
            p.value !is MapLikeValue -> p
            same!!.first() !== p -> null
            else -> MapLikeValue.Property(p.key, p.kTrace, combine(same.map { it.value as MapLikeValue }))
        }
    }, maps.last().trace, maps.map { it.contexts }.reduce { a, b -> a intersect b })
}

/**
 * Per key, of the values set for some of the contexts, the one set for the most contexts (the last of those)
 * is in effect; its trace leads to the value it takes precedence over.
 */
class TreeRefiner {
    fun refineTree(schemeRoot: MapLikeValue, contexts: Set<String>): MapLikeValue = MapLikeValue(
        schemeRoot.value.filter { contexts.containsAll(it.value.contexts) }.groupBy { it.key }.values.map { candidates ->
            candidates.sortedBy { it.value.contexts.size }
                .map { p -> (p.value as? MapLikeValue)?.let { MapLikeValue.Property(p.key, p.kTrace, refineTree(it, contexts)) } ?: p }
                .reduce { base, over -> MapLikeValue.Property(over.key, over.kTrace, over.value.over(base.value)) }
        }, schemeRoot.trace, schemeRoot.contexts)
}

/** This value taking precedence over [base]. */
private fun TreeValue<*>.over(base: TreeValue<*>): TreeValue<*> {
    val trace = PsiTrace((trace as PsiTrace).psiElement, base)
    return when (this) {
        is ScalarValue -> ScalarValue(value, trace, contexts)
        is ListValue -> ListValue(value, trace, contexts)
        is MapLikeValue -> MapLikeValue(value, trace, contexts)
    }
}
