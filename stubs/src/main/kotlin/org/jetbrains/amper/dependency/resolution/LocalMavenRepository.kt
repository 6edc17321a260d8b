// Stand-in for the build tool's dependency resolution: reads POM files from local Maven-layout
// repositories (never the network).
package org.jetbrains.amper.dependency.resolution

import org.w3c.dom.Element
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.exists
import kotlin.io.path.inputStream

/** Where artifacts are looked for: `maven.repo.local` (or `~/.m2/repository`), then the tool's own cache. */
class FileCacheBuilder {
    val localRepositories = mutableListOf<Path>()
}

fun mavenLocalRepository(): Path =
    System.getProperty("maven.repo.local")?.let(Path::of) ?: Path.of(System.getProperty("user.home"), ".m2", "repository")

internal class PomDependency(val group: String, val artifact: String, val version: String?, val scope: String, val optional: Boolean, val type: String)

/** A POM with its parents, properties and imported BOMs applied. */
internal class Pom(val packaging: String, val dependencies: List<PomDependency>, val managed: Map<String, PomDependency>, val properties: Map<String, String>) {
    /** What a consumer gets at compile and run time. */
    val transitive get() = dependencies.filter { !it.optional && it.scope in setOf("compile", "runtime") }
}

internal class LocalMavenRepositories(val roots: List<Path>) {
    private val poms = HashMap<String, Result<Pom>?>()
    private val reading = HashSet<String>()

    fun artifactDir(group: String, artifact: String, version: String): Path? =
        roots.map { it.resolve(group.replace('.', '/')).resolve(artifact).resolve(version) }.firstOrNull { it.exists() }

    fun pomFile(group: String, artifact: String, version: String): Path? =
        artifactDir(group, artifact, version)?.resolve("$artifact-$version.pom")?.takeIf { it.exists() }

    /** Null when there is no such POM; a failure when it cannot be read. */
    fun pom(group: String, artifact: String, version: String): Result<Pom>? {
        val key = "$group:$artifact:$version"
        if (key in poms) return poms[key]
        if (!reading.add(key)) return Result.failure(IllegalStateException("$key is its own parent"))
        return pomFile(group, artifact, version)?.let { runCatching { readPom(it) } }.also { poms[key] = it; reading -= key }
    }

    private fun readPom(file: Path): Pom {
        val project = file.inputStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        val parentElement = project.child("parent")
        val parent = parentElement?.let { pom(it.text("groupId")!!, it.text("artifactId")!!, it.text("version")!!)?.getOrNull() }
        val props = HashMap(parent?.properties.orEmpty())
        project.child("properties")?.children()?.forEach { props[it.tagName] = it.textContent.trim() }
        val groupId = project.text("groupId") ?: parentElement?.text("groupId")
        val version = project.text("version") ?: parentElement?.text("version")
        listOf("project.groupId" to groupId, "project.artifactId" to project.text("artifactId"), "project.version" to version,
            "pom.version" to version, "project.parent.version" to parentElement?.text("version")).forEach { (k, v) -> if (v != null) props[k] = v }
        fun String.interpolated(): String {
            var s = this
            // Only the POM's own and inherited properties and the project.* keys are substituted,
            // for at most five levels of nesting. Maven also resolves settings, environment
            // (env.*) and Java system properties. In both, a reference that cannot be resolved
            // stays as written.
            repeat(5) { s = PROPERTY_REFERENCE.replace(s) { m -> props[m.groupValues[1]] ?: m.value } }
            return s
        }
        fun Element.dependencies() = child("dependencies")?.children("dependency").orEmpty().map {
            PomDependency(it.text("groupId")!!.interpolated(), it.text("artifactId")!!.interpolated(), it.text("version")?.interpolated(),
                it.text("scope") ?: "", it.text("optional") == "true", it.text("type") ?: "jar")
        }
        val managed = LinkedHashMap(parent?.managed.orEmpty())
        project.child("dependencyManagement")?.dependencies()?.forEach { d ->
            if (d.scope == "import" && d.version != null) pom(d.group, d.artifact, d.version)?.getOrNull()?.managed?.forEach { managed.putIfAbsent(it.key, it.value) }
            else managed["${d.group}:${d.artifact}"] = d
        }
        val dependencies = (parent?.dependencies.orEmpty() + project.dependencies()).map { d ->
            val m = managed["${d.group}:${d.artifact}"]
            PomDependency(d.group, d.artifact, d.version ?: m?.version, d.scope.ifEmpty { m?.scope ?: "" }.ifEmpty { "compile" }, d.optional, d.type)
        }
        return Pom(project.text("packaging") ?: "jar", dependencies, managed, props)
    }
}

private val PROPERTY_REFERENCE = Regex("""\$\{([^}]+)}""")

private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

private fun Element.child(tag: String): Element? = children(tag).firstOrNull()

private fun Element.text(tag: String): String? = child(tag)?.textContent?.trim()

/** Orders versions the Maven way, roughly: `1.0-rc1 < 1.0 < 1.0.1 < 1.10`. */
internal val versionComparator = Comparator<String> { a, b ->
    val x = a.split('.', '-', '_')
    val y = b.split('.', '-', '_')
    for (i in 0 until maxOf(x.size, y.size)) {
        val p = x.getOrNull(i)
        val q = y.getOrNull(i)
        val c = when {
            // A missing part ranks below a number and above a word, so 1.0.0 > 1.0 and 1.0-rc1 <
            // 1.0, and also 1.0-sp < 1.0. Maven's own ordering treats 1.0.0 as equal to 1.0 and
            // places an sp qualifier after the release.
            p == null -> if (q!!.toLongOrNull() != null) -1 else 1
            q == null -> if (p.toLongOrNull() != null) 1 else -1
            p.toLongOrNull() != null && q.toLongOrNull() != null -> p.toLong().compareTo(q.toLong())
            p.toLongOrNull() != null -> 1
            q.toLongOrNull() != null -> -1
            else -> p.lowercase().compareTo(q.lowercase())
        }
        if (c != 0) return@Comparator c
    }
    0
}
