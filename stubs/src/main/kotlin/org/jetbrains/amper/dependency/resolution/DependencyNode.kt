// Stand-in for the build tool's dependency resolution: the resolved graph and Maven artifacts.
package org.jetbrains.amper.dependency.resolution

import org.jetbrains.amper.dependency.resolution.diagnostics.Message
import java.nio.file.Path

/** Names a node (nodes of one artifact share it) or a value a context caches; equal by name. */
data class Key<T>(val name: String) {
    override fun toString() = name
}

/** What a node keeps while it is resolved: the nodes it was reached from and cached values. */
class Context {
    val nodeCache = HashMap<Key<*>, Any>()
    internal val nodeParents = mutableListOf<DependencyNode>()
}

fun Context.getNodeParents(): MutableList<DependencyNode> = nodeParents

interface DependencyNode {
    val context: Context
    val key: Key<*>
    val parents: List<DependencyNode> get() = context.getNodeParents()
    val children: List<DependencyNode>
    val messages: List<Message>

    /** This node and all below it, each once, nearest first. */
    fun distinctBfsSequence(): Sequence<DependencyNode> = sequence {
        val seen = HashSet<DependencyNode>()
        val queue = ArrayDeque(listOf(this@DependencyNode))
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            if (seen.add(node)) {
                yield(node)
                queue.addAll(node.children)
            }
        }
    }
}

/** A node that only groups its children. */
open class DependencyNodeHolder(val name: String, override val children: List<DependencyNode>, override val context: Context = Context()) : DependencyNode {
    override val key: Key<*> get() = Key<DependencyNode>(name)
    override val messages: List<Message> get() = emptyList()
    override fun toString() = name
}

class MavenDependencyNode(val dependency: MavenDependency) : DependencyNode {
    override val context = Context()
    override val key: Key<*> = Key<MavenDependencyNode>("${dependency.coordinates.groupId}:${dependency.coordinates.artifactId}")
    override val children = mutableListOf<MavenDependencyNode>()
    override val messages: List<Message> get() = dependency.messages
    /** For a platform part of a Kotlin Multiplatform library, the library itself. */
    val parentKmpLibraryCoordinates: MavenCoordinates? = null
    override fun toString() = dependency.coordinates.toString()
}

data class MavenCoordinates(val groupId: String, val artifactId: String, val version: String?) {
    override fun toString() = "$groupId:$artifactId" + (version?.let { ":$it" } ?: "")
}

val String?.orUnspecified: String get() = this ?: "unspecified"

enum class ResolutionLevel { LOCAL, NETWORK }

/** The compilation targets a dependency is resolved for (the leaves of the platform tree). */
enum class ResolutionPlatform {
    JVM, ANDROID, JS, WASM_JS, WASM_WASI, LINUX_X64, LINUX_ARM64, TVOS_ARM64, TVOS_X64, TVOS_SIMULATOR_ARM64,
    MACOS_X64, MACOS_ARM64, IOS_ARM64, IOS_SIMULATOR_ARM64, IOS_X64, WATCHOS_ARM64, WATCHOS_ARM32,
    WATCHOS_DEVICE_ARM64, WATCHOS_SIMULATOR_ARM64, MINGW_X64, ANDROID_NATIVE_ARM32, ANDROID_NATIVE_ARM64,
    ANDROID_NATIVE_X64, ANDROID_NATIVE_X86,
}

class ResolutionConfig(val platforms: Set<ResolutionPlatform>)

/** A file of an artifact; [kmpSourceSet] and [kmpPlatforms] are set for parts of multiplatform libraries. */
data class DependencyFile(val path: Path?, val kmpSourceSet: String? = null, val kmpPlatforms: Set<ResolutionPlatform>? = null)

/** An artifact as found in the local Maven repository; [jar] and [sourcesJar] are null when it has no such file. */
class MavenDependency(
    val coordinates: MavenCoordinates,
    val resolutionConfig: ResolutionConfig,
    val packaging: String?,
    private val jar: Path?,
    private val sourcesJar: Path?,
) {
    val messages = mutableListOf<Message>()

    fun files(withSources: Boolean = false): List<DependencyFile> =
        listOfNotNull(jar, sourcesJar?.takeIf { withSources }).map { DependencyFile(it) }
}

val MavenDependency.group: String get() = coordinates.groupId
val MavenDependency.module: String get() = coordinates.artifactId
val MavenDependency.version: String? get() = coordinates.version
