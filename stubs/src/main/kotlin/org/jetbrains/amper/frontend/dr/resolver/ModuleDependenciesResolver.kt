// Stand-in for the build tool's dependency resolution for modules: the graph of a project's Maven
// dependencies, found in local repositories only.
package org.jetbrains.amper.frontend.dr.resolver

import io.opentelemetry.api.trace.SpanBuilder
import org.jetbrains.amper.core.AmperUserCacheRoot
import org.jetbrains.amper.dependency.resolution.DependencyNode
import org.jetbrains.amper.dependency.resolution.Context
import org.jetbrains.amper.dependency.resolution.DependencyNodeHolder
import org.jetbrains.amper.dependency.resolution.FileCacheBuilder
import org.jetbrains.amper.dependency.resolution.LocalMavenRepositories
import org.jetbrains.amper.dependency.resolution.MavenCoordinates
import org.jetbrains.amper.dependency.resolution.MavenDependencyNode
import org.jetbrains.amper.dependency.resolution.ResolutionConfig
import org.jetbrains.amper.dependency.resolution.ResolutionLevel
import org.jetbrains.amper.dependency.resolution.ResolutionPlatform
import org.jetbrains.amper.dependency.resolution.diagnostics.Message
import org.jetbrains.amper.dependency.resolution.getNodeParents
import org.jetbrains.amper.dependency.resolution.mavenLocalRepository
import org.jetbrains.amper.dependency.resolution.versionComparator
import org.jetbrains.amper.frontend.AmperModule
import org.jetbrains.amper.frontend.Fragment
import org.jetbrains.amper.frontend.MavenDependency
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.Notation
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.coordinatesMessages
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.moduleProblems
import kotlin.io.path.exists
import org.jetbrains.amper.dependency.resolution.MavenDependency as ResolvedDependency

/**
 * This stub has only the IDE sync flow; the library's class also has a flow for the class path of
 * a single module.
 */
sealed class DependenciesFlowType {
    /** Everything the IDE needs for the modules of [aom]. */
    class IdeSyncType(val aom: Model) : DependenciesFlowType()
}

enum class ResolutionDepth { GRAPH_FULL }

class ResolutionInput(
    val dependenciesFlowType: DependenciesFlowType,
    val resolutionDepth: ResolutionDepth,
    val resolutionLevel: ResolutionLevel,
    val downloadSources: Boolean,
    val fileCacheBuilder: FileCacheBuilder.() -> Unit,
    val spanBuilder: ((String) -> SpanBuilder)? = null,
)

fun getAmperFileCacheBuilder(userCacheRoot: AmperUserCacheRoot): FileCacheBuilder.() -> Unit = {
    localRepositories.add(mavenLocalRepository())
    localRepositories.add(userCacheRoot.path.resolve(".m2.cache"))
}

/** A node holding what [notation] declared; null for the module a graph is resolved for. */
abstract class DependencyNodeHolderWithNotation(name: String, children: List<DependencyNode>, context: Context) :
    DependencyNodeHolder(name, children, context) {
    abstract val notation: Notation?
}

class ModuleDependencyNodeWithModule(
    val module: AmperModule,
    name: String,
    children: List<DependencyNode>,
    context: Context = Context(),
    override val notation: Notation? = null,
    parents: List<DependencyNode> = emptyList(),
) : DependencyNodeHolderWithNotation(name, children, context) {
    init {
        context.getNodeParents() += parents
    }

    val moduleName: String get() = name
}

/** A Maven dependency as declared in [fragment], with the node it resolved to and what is wrong with its notation. */
class DirectFragmentDependencyNodeHolder(
    val dependencyNode: MavenDependencyNode,
    val fragment: Fragment,
    context: Context = Context(),
    override val notation: MavenDependency,
    children: List<DependencyNode> = listOf(dependencyNode),
    override val messages: List<Message> = coordinatesMessages(notation.coordinates),
) : DependencyNodeHolderWithNotation("${fragment.name}:${notation.coordinates}", children, context) {
    val fragmentName: String get() = fragment.name
    /** Whether it was declared as a BOM (the stand-in reads no `bom:` declarations). */
    val isBom: Boolean get() = false
    override fun toString() = "${fragment.module.userReadableName}.$fragmentName -> ${notation.coordinates}"
}

/** The names the sync code knows the two nodes by. */
typealias ModuleDependencyNode = ModuleDependencyNodeWithModule
typealias DirectFragmentDependencyNode = DirectFragmentDependencyNodeHolder

/** The declarations this node was reached from, nearest first. */
fun DependencyNode.getFragmentDependencies(): List<DirectFragmentDependencyNodeHolder> {
    val seen = HashSet<DependencyNode>()
    val queue = ArrayDeque(listOf(this))
    val result = mutableListOf<DirectFragmentDependencyNodeHolder>()
    while (queue.isNotEmpty()) {
        val node = queue.removeFirst()
        if (!seen.add(node)) continue
        if (node is DirectFragmentDependencyNodeHolder) result += node else queue += node.parents
    }
    return result
}

val moduleDependenciesResolver = ModuleDependenciesResolver

object ModuleDependenciesResolver {
    /** A root holding one [ModuleDependencyNode] per module; the highest version of an artifact wins per platform set. */
    fun List<AmperModule>.resolveDependencies(input: ResolutionInput): DependencyNodeHolder {
        val span = input.spanBuilder?.invoke("Resolve dependencies")?.startSpan()
        try {
            // This stub searches only local repositories and downloads nothing, whatever the
            // resolution level. The library's resolver fetches missing artifacts from the modules'
            // remote repositories.
            val repositories = LocalMavenRepositories(FileCacheBuilder().apply(input.fileCacheBuilder).localRepositories)
            val resolutions = HashMap<Set<ResolutionPlatform>, PlatformResolution>()
            val declared = map { module ->
                module to module.fragments.flatMap { fragment ->
                    val platforms = fragment.platforms.filter { it.isLeaf }.map { ResolutionPlatform.valueOf(it.name) }.toSet()
                    val resolution = resolutions.getOrPut(platforms) { PlatformResolution(repositories, platforms, input.downloadSources) }
                    fragment.externalDependencies.filterIsInstance<MavenDependency>().map { Triple(fragment, it, resolution.declare(it.coordinates)) }
                }
            }
            resolutions.values.forEach { it.resolve(input.resolutionLevel) }
            val moduleNodes = declared.map { (module, dependencies) ->
                val fragmentNodes = dependencies.map { (fragment, notation, key) ->
                    DirectFragmentDependencyNodeHolder(key.node(), fragment, notation = notation).also { it.dependencyNode.context.getNodeParents() += it }
                }
                ModuleDependencyNodeWithModule(module, module.userReadableName, fragmentNodes).also { node -> fragmentNodes.forEach { it.context.getNodeParents() += node } }
            }
            return DependencyNodeHolder("root", moduleNodes).also { root -> moduleNodes.forEach { it.context.getNodeParents() += root } }
        } finally {
            span?.end()
        }
    }

    /**
     * The graph of [module] as a project resolution (locally) gives it; its context keeps what the frontend
     * reported reading the module's files, so the editor shows them with the resolution's problems.
     */
    fun resolveDependenciesGraph(module: AmperModule, scope: DependenciesFlowType, cacheBuilder: FileCacheBuilder.() -> Unit): ModuleDependencyNodeWithModule {
        val modules = (scope as DependenciesFlowType.IdeSyncType).aom.modules
        val input = ResolutionInput(scope, ResolutionDepth.GRAPH_FULL, ResolutionLevel.LOCAL, false, cacheBuilder)
        return modules.resolveDependencies(input).children.filterIsInstance<ModuleDependencyNodeWithModule>().first { it.module === module }
            .also { it.context.nodeCache[moduleProblems] = module.problems }
    }
}

/** `group:artifact[:version]`; null when the text is not of that form or has [coordinatesMessages]. */
internal fun parseCoordinates(text: String): MavenCoordinates? {
    val parts = text.trim().split(':')
    if (parts.size !in 2..3 || parts.any { it.isBlank() } || coordinatesMessages(text).isNotEmpty()) return null
    return MavenCoordinates(parts[0], parts[1], parts.getOrNull(2))
}

/** Resolution of all dependencies declared for one platform set; local `-sources.jar` files only with [downloadSources]. */
private class PlatformResolution(val repositories: LocalMavenRepositories, val platforms: Set<ResolutionPlatform>, val downloadSources: Boolean) {
    inner class Key(val text: String, val coordinates: MavenCoordinates?) {
        fun node(): MavenDependencyNode = coordinates?.let { nodes.getValue("${it.groupId}:${it.artifactId}") }
            ?: invalid.getOrPut(text) {
                val message = Message("maven.coordinates.invalid", "'$text' is not of the form group:artifact:version").takeIf { coordinatesMessages(text).isEmpty() }
                newNode(MavenCoordinates(text, "", null), message, null)
            }
    }

    private val roots = mutableListOf<MavenCoordinates>()
    private val versions = HashMap<String, String?>()
    private val nodes = HashMap<String, MavenDependencyNode>()
    private val invalid = HashMap<String, MavenDependencyNode>()

    fun declare(text: String) = Key(text, parseCoordinates(text)?.also { roots += it })

    fun resolve(level: ResolutionLevel) {
        var order = pass()
        while (order == null) order = pass()
        val poms = order.associateWith { key ->
            val (group, artifact) = key.split(':')
            val version = versions[key]
            val pom = version?.let { repositories.pom(group, artifact, it) }
            val message = when {
                version == null -> Message("dependency.version.missing", "The version of $key is not specified")
                pom?.isFailure == true -> Message("dependency.pom.unreadable", "Unable to read the POM of $key:$version: ${pom.exceptionOrNull()?.message}")
                pom == null && repositories.artifactDir(group, artifact, version) == null ->
                    Message("dependency.not.found", "Unable to resolve $key:$version: not found in the local repository " +
                        repositories.roots.first() + if (level == ResolutionLevel.NETWORK) " (the network is not used)" else "")
                else -> null
            }
            nodes[key] = newNode(MavenCoordinates(group, artifact, version), message, pom?.getOrNull()?.packaging)
            pom?.getOrNull()
        }
        for ((key, pom) in poms) {
            val node = nodes.getValue(key)
            for (child in pom?.transitive.orEmpty()) {
                val childNode = nodes.getValue("${child.group}:${child.artifact}")
                if (childNode !in node.children) { node.children += childNode; childNode.context.getNodeParents() += node }
            }
        }
    }

    /** One breadth-first walk with the versions known so far; null when a higher version of a walked artifact turned up. */
    private fun pass(): List<String>? {
        val walked = LinkedHashSet<String>()
        val queue = ArrayDeque(roots.map { Triple(it.groupId, it.artifactId, it.version) })
        while (queue.isNotEmpty()) {
            val (group, artifact, declared) = queue.removeFirst()
            val key = "$group:$artifact"
            val best = listOfNotNull(versions[key], declared?.let(::pickVersion)).maxWithOrNull(versionComparator)
            if (key in versions && best != versions[key] && key in walked) { versions[key] = best; return null }
            versions[key] = best
            if (!walked.add(key) || best == null) continue
            repositories.pom(group, artifact, best)?.getOrNull()?.transitive?.forEach { queue += Triple(it.group, it.artifact, it.version) }
        }
        return walked.toList()
    }

    private fun newNode(coordinates: MavenCoordinates, message: Message?, packaging: String?): MavenDependencyNode {
        val dir = coordinates.version?.let { repositories.artifactDir(coordinates.groupId, coordinates.artifactId, it) }
        val base = "${coordinates.artifactId}-${coordinates.version}"
        val extension = when (packaging) { "pom" -> null; "aar" -> "aar"; else -> "jar" }
        val jar = extension?.let { dir?.resolve("$base.$it") }?.takeIf { it.exists() }
        val sources = dir?.resolve("$base-sources.jar")?.takeIf { downloadSources && it.exists() }
        val dependency = ResolvedDependency(coordinates, ResolutionConfig(platforms), packaging, jar, sources)
        (message ?: if (dir != null && extension != null && jar == null)
            Message("dependency.not.found", "Unable to resolve $coordinates: $base.$extension is not in the local repository ${repositories.roots.first()}") else null)
            ?.let { dependency.messages += it }
        return MavenDependencyNode(dependency)
    }
}

/** A version range such as `[1.0,2.0)` stands for its lower bound. */
private fun pickVersion(spec: String): String =
    if (spec.startsWith("[") || spec.startsWith("(")) spec.trim('[', ']', '(', ')').split(',').first { it.isNotBlank() }.trim() else spec
