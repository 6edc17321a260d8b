// Stand-in for the package-search API's model: a package with its versions and the repositories they are in.
package org.jetbrains.packagesearch.api.v3

import org.jetbrains.packagesearch.packageversionutils.normalization.NormalizedVersion

class ApiPackage(val coordinates: String, val name: String, val versions: VersionsContainer<ApiPackageVersion>, val rankingMetric: Double?)

class ApiPackageVersion(val normalizedVersion: NormalizedVersion, val repositoryIds: List<String>)

class VersionsContainer<T : ApiPackageVersion>(val all: List<T>)
