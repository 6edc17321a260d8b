// Stand-in for the package-search API's client: instead of the server, the local Maven repository
// (`maven.repo.local`, else ~/.m2/repository) answers. Each group:artifact with a POM there is a package, named by
// its artifact, with the versions found, reported as in Maven Central; a search finds those whose coordinates hold
// the query and are of one of the types asked for. A repository that cannot be read fails the request.
package org.jetbrains.packagesearch.api.v3.http

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import org.jetbrains.amper.dependency.resolution.mavenLocalRepository
import org.jetbrains.packagesearch.api.v3.ApiPackage
import org.jetbrains.packagesearch.api.v3.ApiPackageVersion
import org.jetbrains.packagesearch.api.v3.VersionsContainer
import org.jetbrains.packagesearch.api.v3.search.SearchParametersBuilder
import org.jetbrains.packagesearch.packageversionutils.normalization.NormalizedVersion

class PackageSearchApiClient {
    suspend fun getPackageInfoByIds(ids: Set<String>): Map<String, ApiPackage> = packages().filterKeys { it in ids }.mapValues { it.value.first }

    internal fun search(parameters: SearchParametersBuilder): List<ApiPackage> = packages().values
        .filter { (_, dir) -> parameters.packageTypes.isEmpty() || parameters.packageTypes.any { it(dir) } }
        .map { it.first }.filter { it.coordinates.contains(parameters.searchQuery, ignoreCase = true) }

    /** By coordinates: the package and the directory of its newest version. */
    private fun packages(): Map<String, Pair<ApiPackage, Path>> {
        val root = mavenLocalRepository()
        val poms = mutableListOf<Path>()
        fun scan(dir: Path): Unit = Files.list(dir).use { it.toList() }.forEach {
            if (it.isDirectory()) scan(it)
            else if (root.relativize(it).nameCount > 3 && it.name == "${it.parent.parent.name}-${it.parent.name}.pom") poms.add(it)
        }
        scan(root)
        return poms.groupBy { root.relativize(it.parent.parent) }.entries.associate { (artifactDir, versionPoms) ->
            val coordinates = "${artifactDir.parent.joinToString(".")}:${artifactDir.name}"
            val versions = versionPoms.map { NormalizedVersion(it.parent.name) }.sortedDescending()
            coordinates to (ApiPackage(coordinates, artifactDir.name, VersionsContainer(versions.map { ApiPackageVersion(it, listOf("maven_central")) }), null) to
                root.resolve(artifactDir).resolve(versions.first().versionName))
        }
    }
}

suspend fun PackageSearchApiClient.searchPackages(builder: SearchParametersBuilder.() -> Unit): List<ApiPackage> = search(SearchParametersBuilder().apply(builder))
