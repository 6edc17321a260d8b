/*
 * Reports dependency-resolution problems as annotations on an Amper module build file. The
 * annotator builds the project model, finds the module whose build file is this file, and resolves
 * its dependency graph live. It then compares that graph with the graph stored by the last sync.
 * mergeGraphs reuses resolved nodes from the stored graph, and areSemanticallySame decides whether
 * the sync result is outdated. Problems collected from the merged graph are filtered and
 * deduplicated, then turned into annotations; outdated ones get a weaker severity and a sync quick
 * fix.
 */
package com.intellij.amper.codeInsight.diagnostics

import com.intellij.amper.AmperBundle
import com.intellij.amper.isAmperFile
import com.intellij.amper.codeInsight.quickFixes.QuickFixesRegistrar
import com.intellij.amper.codeInsight.quickFixes.RunSyncQuickFix
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.sync.AmperDependenciesResolutionResultHolder
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.icons.AllIcons
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.amper.core.AmperUserCacheRoot
import org.jetbrains.amper.core.getOrNull
import org.jetbrains.amper.core.messages.BuildProblem
import org.jetbrains.amper.core.messages.Level
import org.jetbrains.amper.core.messages.NoOpCollectingProblemReporter
import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.DependencyNodeHolder
import org.jetbrains.amper.dependency.resolution.nodeParents
import org.jetbrains.amper.frontend.AmperModuleFileSource
import org.jetbrains.amper.frontend.MavenDependency
import org.jetbrains.amper.frontend.aomBuilder.SchemaBasedModelImport
import org.jetbrains.amper.frontend.dr.resolver.DependenciesFlowType
import org.jetbrains.amper.frontend.dr.resolver.DependencyNodeHolderWithNotation
import org.jetbrains.amper.frontend.dr.resolver.DirectFragmentDependencyNodeHolder
import org.jetbrains.amper.frontend.dr.resolver.ModuleDependencyNodeWithModule
import org.jetbrains.amper.frontend.dr.resolver.getAmperFileCacheBuilder
import org.jetbrains.amper.frontend.dr.resolver.moduleDependenciesResolver
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.collectBuildProblems
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.frontend.project.StandaloneAmperProjectContext

/**
 * As a DumbAware annotator, the platform may call it while indexes are not ready.
 */
abstract class AmperDependencyResolutionAnnotator : Annotator, DumbAware {

    override fun annotate(element: PsiElement, holder: AnnotationHolder) {
        // The annotator is called for every element, but all work happens once, on the file
        // element. Each annotation gets its range from its problem source instead.
        if (element !is PsiFile) return
        // originalFile maps a non-physical copy back to its real file, so this check and the path
        // lookup below use the file on disk.
        if (!element.originalFile.isAmperFile

        ) return

        // Prevents this annotator from working on non-Amper context.
        if (!AmperProjectManager.getInstance(element.project).isAmperProject) return
        // This is null for files outside the local file system, and then nothing is annotated.
        val buildFile = element.originalFile.virtualFile.toNioPathOrNull()
        // Problems reported while finding the context or building the model go only to this
        // reporter and are never annotated by this class.
        val problemReporter = IdeProblemReporterContext()
        if (buildFile != null) {
            val context = StandaloneAmperProjectContext.find(problemReporter, buildFile, element.project)
            if (context != null) {
                // A failed model build yields null, and the file gets no annotations.
                val aom = SchemaBasedModelImport.getModel(problemReporter, context).getOrNull() ?: return
                // The module is matched by exact build-file path. A build file that is not any
                // module's source (for example, a project-level file) ends the pass.
                val module = aom.modules.firstOrNull {
                    val source = it.source
                    source is AmperModuleFileSource && source.buildFile == buildFile
                } ?: return
                val resolver = moduleDependenciesResolver
                // The safe cast returns early when the cache root result is not a usable
                // AmperUserCacheRoot.
                val amperUserCacheRoot = AmperUserCacheRoot.fromCurrentUserResult() as? AmperUserCacheRoot ?: return

                val syncResolutionResultHolder = AmperDependenciesResolutionResultHolder.getInstance(element.project)

                // With no graph from a previous sync, there is nothing to compare or merge
                // against, so no diagnostics are shown.
                val lastResolvedGraph = syncResolutionResultHolder.lastResolvedGraph ?: return

                val realTimeResolvedGraph = with(resolver) {
                    module.resolveDependenciesGraph(
                        DependenciesFlowType.IdeSyncType(aom),
                        amperUserCacheRoot.getAmperFileCacheBuilder(),
                    )
                }
                // Compare the current graph with the last resolved graph to identify outdated dependencies
                val outdated = !realTimeResolvedGraph.areSemanticallySame(lastResolvedGraph)

                // Merge the current graph with the last resolved graph
                val mergedGraph = realTimeResolvedGraph.mergeGraphs(lastResolvedGraph)
                // The collecting reporter gathers problems into a list for the filtering below
                // rather than reporting them anywhere.
                val drProblemReporter = NoOpCollectingProblemReporter()
                mergedGraph.collectBuildProblems(drProblemReporter, Level.Warning)
                // distinctBy on the source and message pair drops duplicates that several graph
                // nodes report for the same place with the same text.
                drProblemReporter.problems
                    .filter { it.source.isRelevant(element) }
                    .distinctBy { it.source to it.message }
                    .forEach {
                        // Whether to report is judged against the live graph, while problems come
                        // from the merged graph.
                        if (DependencyResolutionDiagnosticProcessors.shouldReport(it, realTimeResolvedGraph)) {
                            val isOutdated = DependencyResolutionDiagnosticProcessors.isOutdated(it, outdated)
                            annotateBuildProblem(isOutdated, it, holder)
                        }
                    }
            }
        }
    }

    /**
     * Builds a new root: the last graph's name, context and every top-level child except this
     * one's key, plus a new module node for this module. For example, if the last graph holds
     * modules A and B and this is A, the result holds B from the last graph plus the new A. If the
     * module is missing from the last graph, the live graph is returned unchanged.
     */
    private fun ModuleDependencyNodeWithModule.mergeGraphs(lastResolvedGraph: DependencyNodeHolder): DependencyNode {
        // If a module from realTime is not in the last model, return the realTime graph as is
        val lastModuleSubGraph = lastResolvedGraph.children
            .firstOrNull { it is ModuleDependencyNodeWithModule && it.module.source == this.module.source }
            ?: return this
        // Children that are not DependencyNodeHolderWithNotation are left out of the rebuilt
        // module node.
        val currentModuleChildren = this.children.filterIsInstance<DependencyNodeHolderWithNotation>()
        // Filter to get only direct fragment dependency holders for the last module
        val lastModuleChildren = lastModuleSubGraph.children.filterIsInstance<DirectFragmentDependencyNodeHolder>()

        val resolved = currentModuleChildren.map { realTimeChild ->
            // Children other than direct fragment dependencies are kept as is
            if (realTimeChild !is DirectFragmentDependencyNodeHolder) return@map realTimeChild
            // Look for a matching child in the last resolved module graph
            val lastChild = lastModuleChildren.firstOrNull {
                // Matching needs both the dependency key and the fragment name. The same library
                // in two fragments is therefore matched per fragment.
                it.dependencyNode.key == realTimeChild.dependencyNode.key &&
                        it.fragment.name == realTimeChild.fragment.name
            }
            // A dependency absent from the last sync is kept live, and its context's nodeCache
            // entry for newNode is set to true.
            if (lastChild == null) {
                // If no matching child is found, add the realTime child as is
                realTimeChild.context.nodeCache[newNode] = true
                realTimeChild
            } else {
                // Clear the parents recorded in the last child's context.
                lastChild.dependencyNode.context.nodeParents.clear()

                // If a matching child is found, reuse its node with the realTime child's fragment, trace, parents and messages
                with(realTimeChild) {
                    // The reused holder keeps the last sync's node, context and notation. Its
                    // trace, fragment, parents and messages come from the live holder. Setting
                    // trace mutates the notation object that the last graph also holds.
                    DirectFragmentDependencyNodeHolder(
                        dependencyNode = lastChild.dependencyNode,
                        fragment = fragment,
                        context = lastChild.context,
                        notation = lastChild.notation.also { it.trace = notation.trace },
                        parents = parents,
                        messages = messages
                    )
                }
            }
        }

        // The root keeps the last graph's context, so the merged tree shares it with the stored
        // graph.
        return DependencyNodeHolderWithNotation(
            name = lastResolvedGraph.name,
            children = lastResolvedGraph.children.filter { it.key != this.key } + ModuleDependencyNodeWithModule(
                module = module,
                name = name,
                children = resolved,
                context = context,
                notation = notation,
                parents = parents
            ),
            context = lastResolvedGraph.context
        )
    }

    /**
     * Returns false when the module is absent from the last graph or the child counts differ.
     * Children of both sides are sorted by key text, so list order does not matter; for example,
     * [a, b] and [b, a] pair up the same way.
     */
    private fun ModuleDependencyNodeWithModule.areSemanticallySame(lastResolvedGraph: DependencyNodeHolder): Boolean {
        val lastModuleSubGraph = lastResolvedGraph.children
            .firstOrNull { it is ModuleDependencyNodeWithModule && it.module.source == module.source }
            ?: return false

        val currentModuleChildren = this.children.filterIsInstance<DependencyNodeHolderWithNotation>()
            .sortedBy { it.key.toString() }
        val lastModuleChildren = lastModuleSubGraph.children.filterIsInstance<DependencyNodeHolderWithNotation>()
            .sortedBy { it.key.toString() }

        if (currentModuleChildren.size != lastModuleChildren.size) {
            return false
        }

        // Only pairs where both notations are MavenDependency are checked, for key, coordinates,
        // compile and runtime flags. Other pairs count only toward the size check.
        currentModuleChildren.forEachIndexed { index, current ->
            val previous = lastModuleChildren[index]
            (current.notation as? MavenDependency)?.let { currentNotation ->
                (previous.notation as? MavenDependency)?.let { previousNotation ->
                    if (current.key != previous.key) return false
                    if (currentNotation.coordinates.value != previousNotation.coordinates.value) return false
                    if (currentNotation.compile != previousNotation.compile) return false
                    if (currentNotation.runtime != previousNotation.runtime) return false
                }
            }
        }

        return true
    }

    private fun annotateBuildProblem(outdated: Boolean, problem: BuildProblem, holder: AnnotationHolder) {
        // When dependencies are outdated, downgrade error or warning severity to weak warning.
        val severity = when {
            // When outdated, even an error-level problem is shown as a weak warning.
            outdated -> HighlightSeverity.WEAK_WARNING
            else -> problem.level.toHighlightSeverity()
        }
        val highlightType = when {
            outdated -> ProblemHighlightType.WEAK_WARNING
            else -> problem.level.toHighlightType()
        }

        // Process the message: prepend prefix for outdated dependencies.
        val description = DependencyResolutionDiagnosticProcessors.getDiagnosticMessage(problem)

        // The hover text is the localized outdated prefix, a space, then the processed
        // description.
        val hoverMessage = if (outdated) "${AmperBundle.message("inspections.diagnostic.outdated.prefix")} " + description else description

        // Build extended tooltip for the build problem.
        val tooltip = HtmlBuilder().apply {
            if (outdated) {
                append(AmperBundle.message("inspections.diagnostic.outdated.prefix"))
                nbsp()
            }
            append(DependencyResolutionDiagnosticProcessors.generateTooltip(problem))
            if (outdated) addOutdatedWarning()
        }.toString()
        val source = problem.source

        // FileSystemLike sources give a file-level annotation, and Element sources cover their PSI
        // element. Any other source sets no range, so the builder's default range of the annotated
        // element is used, which here is the whole file.
        holder.newAnnotation(severity, hoverMessage)
            .let {
                when (source) {
                    is PsiBuildProblemSource.FileSystemLike -> it.fileLevel()
                    is PsiBuildProblemSource.Element -> it.range(source.psiElement)
                    else -> it
                }
            }
            .highlightType(highlightType)
            .needsUpdateOnTyping().tooltip(tooltip)
            .let { if (outdated) it.withFix(RunSyncQuickFix()) else it }
            .apply {
                QuickFixesRegistrar.getQuickFixes(problem).forEach { withFix(it) }
            }
            .create()
    }

    /**
     * Appends a paragraph holding the warning icon, a non-breaking space and the outdated
     * description, then returns the receiver for chaining.
     */
    private fun HtmlBuilder.addOutdatedWarning(): HtmlBuilder {
        return append(
            HtmlBuilder()
                .append(HtmlChunk.icon("AllIcons.General.Warning", AllIcons.General.Warning))
                .nbsp()
                .append(AmperBundle.message("inspections.diagnostic.outdated.description"))
                .wrapWith(HtmlChunk.p())
        )
    }
}
