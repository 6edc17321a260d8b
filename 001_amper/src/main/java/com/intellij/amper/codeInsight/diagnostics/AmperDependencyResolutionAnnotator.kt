/*
 * Shows Amper dependency-resolution problems as editor annotations on an Amper module file. On
 * each pass it resolves the module's dependency graph again and compares its direct dependencies
 * with the graph from the last sync. It then splices the fresh module subgraph into the
 * project-wide current graph kept by the result holder. Problems are collected at warning level
 * from that current graph, kept only if their source belongs to this file, deduplicated, and
 * turned into annotations. When the dependencies differ from the last sync, each annotation is
 * downgraded to a weak warning, marked outdated and given a sync quick fix.
 */
package com.intellij.amper.codeInsight.diagnostics

import com.intellij.amper.AmperBundle
import com.intellij.amper.getLiveAmperModel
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
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.amper.core.AmperUserCacheRoot
import org.jetbrains.amper.dependency.resolution.DependencyNodeHolder
import org.jetbrains.amper.dependency.resolution.getNodeParents
import org.jetbrains.amper.frontend.MavenDependency
import org.jetbrains.amper.frontend.getModule
import org.jetbrains.amper.frontend.dr.resolver.DependenciesFlowType
import org.jetbrains.amper.frontend.dr.resolver.DependencyNodeHolderWithNotation
import org.jetbrains.amper.frontend.dr.resolver.DirectFragmentDependencyNodeHolder
import org.jetbrains.amper.frontend.dr.resolver.ModuleDependencyNodeWithModule
import org.jetbrains.amper.frontend.dr.resolver.getAmperFileCacheBuilder
import org.jetbrains.amper.frontend.dr.resolver.moduleDependenciesResolver
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.collectBuildProblems
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.CollectingProblemReporter
import org.jetbrains.amper.problems.reporting.Level

/**
 * Being DumbAware lets the IDE run this annotator while indexing is still in progress.
 */
class AmperDependencyResolutionAnnotator : Annotator, DumbAware {
    override fun annotate(
        element: PsiElement,
        holder: AnnotationHolder,
    ) {
        // Only the file element itself passes, so the whole resolution runs once per file rather
        // than once per PSI element; originalFile maps a non-physical copy back to the real file.
        if (element !is PsiFile || !element.originalFile.isAmperFile()) return
        if (!AmperProjectManager.getInstance(element.project).isAmperProject) return

        val moduleFile = element.originalFile.virtualFile
        val amperModel = element.getLiveAmperModel() ?: return
        val module = amperModel.getModule(moduleFile) ?: return
        // A failed cache-root result does not cast to AmperUserCacheRoot, so annotation stops
        // silently.
        val amperUserCacheRoot = AmperUserCacheRoot.fromCurrentUserResult() as? AmperUserCacheRoot ?: return
        AmperDependenciesResolutionResultHolder.getInstance(element.project).run {
            // With no sync result there is nothing to compare against, so no problems are shown at
            // all.
            val lastResolvedGraph = lastResolvedGraph ?: return
            val moduleGraph = moduleDependenciesResolver.resolveDependenciesGraph(
                module = module,
                scope = DependenciesFlowType.IdeSyncType(amperModel),
                cacheBuilder = getAmperFileCacheBuilder(amperUserCacheRoot),
            )
            // The comparison is made against the last sync's graph, not the merged current graph,
            // and it happens before the current graph is updated below.
            val graphHasChanged = !moduleGraph.areSemanticallySame(lastResolvedGraph)

            val drProblemReporter = CollectingProblemReporter()
            // When no current graph exists yet, the lambda yields null, and the problems below are
            // then collected from moduleGraph alone.
            updateCurrentGraph { currentGraph ->
                currentGraph?.mergeGraphs(moduleGraph, lastResolvedGraph)
            }
            withCurrentGraph { currentGraph ->
                (currentGraph ?: moduleGraph)
                    .collectBuildProblems(drProblemReporter, Level.Warning)

                // Pairing source with message drops repeats, so the same problem reported twice
                // for one element gets a single annotation; shouldReport is checked against the
                // freshly resolved module graph.
                drProblemReporter.problems
                    .filter { it.source.isRelevant(element) }
                    .distinctBy { (it.source to it.message) }
                    .forEach { diagnostic ->
                        if (DependencyResolutionDiagnosticProcessors.shouldReport(diagnostic, moduleGraph)) {
                            annotateBuildProblem(
                                outdated = DependencyResolutionDiagnosticProcessors.isOutdated(diagnostic, graphHasChanged),
                                diagnostic, holder,
                            )
                        }
                    }
            }
        }
    }

    private fun DependencyNodeHolder.mergeGraphs(
        moduleGraph: ModuleDependencyNodeWithModule,
        lastResolvedGraph: DependencyNodeHolder,
    ): DependencyNodeHolder {
        // Replaces the module's subgraph in the current graph, reusing nodes from the last resolved graph where possible.
        // A module the last sync did not have is added with all its nodes new.
        val lastResolvedModuleSubGraph = lastResolvedGraph.children
            .firstOrNull { it is ModuleDependencyNodeWithModule && it.module.source == moduleGraph.module.source }

        // Only direct fragment dependencies from the last sync are candidates for reuse; the list
        // is empty when the last sync had no subgraph for this module.
        val lastModuleChildren = lastResolvedModuleSubGraph?.children.orEmpty().filterIsInstance<DirectFragmentDependencyNodeHolder>()

        // Children that carry no notation are dropped from the merged module node.
        val currentModuleChildren = moduleGraph.children.filterIsInstance<DependencyNodeHolderWithNotation>()
        val mergedModuleChildren = currentModuleChildren.map { currentChild ->
            if (currentChild !is DirectFragmentDependencyNodeHolder) return@map currentChild
            // A match needs both the same dependency key and the same fragment name, so one
            // library declared in two fragments is paired separately for each fragment.
            val lastChild = lastModuleChildren.find { it.dependencyNode.key == currentChild.dependencyNode.key && it.fragment.name == currentChild.fragment.name }
            if (lastChild == null) {
                // A dependency with no counterpart in the last sync is flagged in its node cache
                // under newNode.
                currentChild.context.nodeCache[newNode] = true
                currentChild
            } else {
                // The reused node keeps its resolved subtree from the last sync, but its parent
                // link to the old direct holder with the same key is removed, because a new holder
                // replaces it.
                lastChild.dependencyNode.context.getNodeParents().removeAll {
                    it is DirectFragmentDependencyNodeHolder && it.key == currentChild.key
                }
                // The new holder pairs the old resolved node and its context with the current
                // fragment, notation and messages.
                DirectFragmentDependencyNodeHolder(
                    dependencyNode = lastChild.dependencyNode,
                    fragment = currentChild.fragment,
                    context = lastChild.context,
                    notation = currentChild.notation,
                    children = emptyList(),
                    messages = currentChild.messages,
                )
            }
        }

        val mergedModuleNode = ModuleDependencyNodeWithModule(
            moduleGraph.module,
            moduleGraph.name,
            mergedModuleChildren,
            moduleGraph.context,
            moduleGraph.notation,
            emptyList(),
        )

        // Any root child with the module's key is replaced, and the merged node is appended at the
        // end; if there was none, the module is simply added.
        val newRootChildren = this.children.filterNot { it.key == moduleGraph.key } + mergedModuleNode

        // Each top-level node's recorded parents are cleared before the nodes are attached to the
        // new root holder.
        newRootChildren.forEach { it.context.getNodeParents().clear() }
        return DependencyNodeHolder(name, newRootChildren, context)
    }

    private fun ModuleDependencyNodeWithModule.areSemanticallySame(
        lastResolvedGraph: DependencyNodeHolder,
    ): Boolean {
        // A module that the last sync did not contain always counts as changed.
        val lastModuleSubGraph = lastResolvedGraph.children
            .firstOrNull { it is ModuleDependencyNodeWithModule && it.module.source == this.module.source }
                ?: return false

        // Both sides are sorted by key name so that children can be paired by position; for
        // example, [b, a] and [a, b] compare equal.
        val moduleChildren = this.children.filterIsInstance<DependencyNodeHolderWithNotation>().sortedBy { it.key.name }
        val lastModuleChildren = lastModuleSubGraph.children.filterIsInstance<DependencyNodeHolderWithNotation>().sortedBy { it.key.name }

        // A different count means a dependency was added or removed.
        if (moduleChildren.size != lastModuleChildren.size) {
            return false
        }

        for (i in moduleChildren.indices) {
            val moduleChild = moduleChildren[i]
            val lastModuleChild = lastModuleChildren[i]

            val currentNotation = moduleChild.notation as? MavenDependency
            val previousNotation = lastModuleChild.notation as? MavenDependency

            // Pairs in which either notation is not a Maven dependency are skipped, so changes to
            // module dependencies are noticed only through the count check.
            if (currentNotation != null && previousNotation != null) {
               if (moduleChild.key != lastModuleChild.key) {
                   return false
               }
                if (currentNotation.coordinates != previousNotation.coordinates) {
                    return false
                }
                // Changing only a scope flag, for example compile from true to false, also counts
                // as a change.
                if (currentNotation.compile != previousNotation.compile) {
                    return false
                }
                if (currentNotation.runtime != previousNotation.runtime) {
                    return false
                }
            }
        }
        return true
    }

    private fun annotateBuildProblem(
        outdated: Boolean,
        diagnostic: BuildProblem,
        holder: AnnotationHolder,
    ) {
        // An outdated problem shows as a weak warning whatever its own level.
        val severity = when {
            outdated -> HighlightSeverity.WEAK_WARNING
            else -> diagnostic.level.toHighlightSeverity()
        }

        val highlightType = when {
            outdated -> ProblemHighlightType.WEAK_WARNING
            else -> diagnostic.getHighlightType()
        }

        val shortMessage = DependencyResolutionDiagnosticProcessors.getDiagnosticMessage(diagnostic)
        // The outdated prefix is added to both the short message and the tooltip.
        val message = if (outdated) "${AmperBundle.message("inspections.diagnostic.outdated.prefix")} $shortMessage" else shortMessage
        val tooltip = HtmlBuilder()
            .apply {
                if (outdated) {
                    append(AmperBundle.message("inspections.diagnostic.outdated.prefix"))
                    nbsp()
                }
                append(DependencyResolutionDiagnosticProcessors.generateTooltip(diagnostic))
                if (outdated) {
                    addOutdatedWarning()
                }
            }
            .toString()

        // FileSystemLike sources become file-level annotations, Element sources cover their PSI
        // element, and any other source keeps the builder's default range, which is the annotated
        // file element.
        holder.newAnnotation(severity, message)
            .let { builder ->
                when (val source = diagnostic.source) {
                    is PsiBuildProblemSource.FileSystemLike -> builder.fileLevel()
                    is PsiBuildProblemSource.Element -> builder.range(source.psiElement)
                    else -> builder
                }
            }
            .highlightType(highlightType)
            .tooltip(tooltip)
            .let { b -> if (outdated) b.withFix(RunSyncQuickFix()) else b }
            .run {
                QuickFixesRegistrar.getQuickFixes(diagnostic).forEach {
                    withFix(it)
                }
                this
            }
            .create()
    }

    /**
     * The warning icon and the explanation are wrapped in their own paragraph, so they appear
     * below the diagnostic's tooltip text.
     */
    private fun HtmlBuilder.addOutdatedWarning(): HtmlBuilder = append(
            HtmlBuilder().apply {
                append(HtmlChunk.icon("AllIcons.General.Warning", AllIcons.General.Warning))
                nbsp()
                append(AmperBundle.message("inspections.diagnostic.outdated.description"))
            }.wrapWith(HtmlChunk.p())
        )
}
