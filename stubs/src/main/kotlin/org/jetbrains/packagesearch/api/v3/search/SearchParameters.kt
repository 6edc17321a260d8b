// Stand-in for the package-search API's search parameters: the query and the package types asked for, each a
// check on the files of a package's newest version (a jar, an aar, Gradle module metadata naming the platforms).
package org.jetbrains.packagesearch.api.v3.search

import java.nio.file.Files
import java.nio.file.Path

typealias PackageType = (versionDir: Path) -> Boolean

class SearchParametersBuilder {
    var searchQuery: String = ""
    val packageTypes = mutableListOf<PackageType>()

    fun packagesType(block: PackagesTypeBuilder.() -> Unit) = PackagesTypeBuilder(packageTypes).block()
}

class PackagesTypeBuilder internal constructor(internal val types: MutableList<PackageType>) {
    fun gradlePackages(block: GradlePackagesBuilder.() -> Unit) = GradlePackagesBuilder(types).block()
}

class GradlePackagesBuilder internal constructor(internal val types: MutableList<PackageType>)

/** Kotlin platforms as Gradle module metadata names them. */
class KotlinMultiplatformBuilder internal constructor() {
    internal val platforms = mutableListOf<String>()
    fun jvm() { platforms += "jvm" }
    fun android() { platforms += "androidJvm" }
    fun native(target: String) { platforms += target }
}

private fun Path.files(): List<String> = Files.list(this).use { s -> s.map { it.fileName.toString() }.toList() }

fun PackagesTypeBuilder.jvmGradlePackages(packaging: String) { types += { dir -> dir.files().any { it.endsWith(".$packaging") } } }

fun PackagesTypeBuilder.androidPackages() { types += { dir -> dir.files().any { it.endsWith(".aar") } } }

fun GradlePackagesBuilder.kotlinMultiplatform(block: KotlinMultiplatformBuilder.() -> Unit) {
    val platforms = KotlinMultiplatformBuilder().apply(block).platforms
    types += { dir -> dir.files().filter { it.endsWith(".module") }.any { m -> Files.readString(dir.resolve(m)).let { text -> platforms.all { "\"$it\"" in text } } } }
}
