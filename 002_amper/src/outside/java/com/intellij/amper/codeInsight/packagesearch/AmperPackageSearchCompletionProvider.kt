/*
 * Provides dependency completion in Amper files by querying the Package Search API from the typed
 * prefix and the surrounding property. addCompletions chooses one of three paths: version
 * completion for a coordinate, exact-id lookup of known KSP processors inside a "processors"
 * array, and free-text package search scoped to the product's platforms. Every remote call goes
 * through searchWithCache, which blocks cancellably and keeps successful results in one of three
 * SLRU maps. The package search also seeds versionCache, so a later version completion for a
 * listed package can skip the request.
 */
package com.intellij.amper.codeInsight.packagesearch

import com.intellij.amper.codeInsight.getProduct
import com.intellij.amper.codeInsight.meaningfulParent
import com.intellij.amper.codeInsight.parentArray
import com.intellij.amper.codeInsight.parentProperty
import com.intellij.amper.isAmperTemplateFile
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionSorter
import com.intellij.codeInsight.completion.CompositeDeclarativeInsertHandler
import com.intellij.codeInsight.completion.DeclarativeInsertHandler
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.completion.SingleInsertionDeclarativeInsertHandler
import com.intellij.codeInsight.completion.impl.NegatingComparable
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupElementWeigher
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.patterns.StandardPatterns
import com.intellij.util.application
import com.intellij.util.PlatformIcons
import com.intellij.util.ProcessingContext
import com.intellij.util.containers.SLRUMap
import org.jetbrains.idea.packagesearch.api.PackageSearchApiClientService
import org.jetbrains.packagesearch.api.v3.ApiPackage
import org.jetbrains.packagesearch.api.v3.ApiPackageVersion
import org.jetbrains.packagesearch.api.v3.VersionsContainer
import org.jetbrains.packagesearch.api.v3.http.PackageSearchApiClient
import org.jetbrains.packagesearch.api.v3.search.KotlinMultiplatformBuilder
import org.jetbrains.packagesearch.api.v3.search.SearchParametersBuilder
import org.jetbrains.packagesearch.api.v3.search.androidPackages
import org.jetbrains.packagesearch.api.v3.search.buildSearchParameters
import org.jetbrains.packagesearch.api.v3.search.jvmGradlePackages
import org.jetbrains.packagesearch.api.v3.search.kotlinMultiplatform
import org.jetbrains.packagesearch.packageversionutils.normalization.NormalizedVersion

internal class AmperPackageSearchCompletionProvider : CompletionProvider<CompletionParameters>() {

    /**
     * Free-text search results, keyed by both platforms and query, so the same text searched for
     * different platforms is cached separately.
     */
    private val cache = SLRUMap<SearchKey, List<ApiPackage>>(100, 100)
    /**
     * Version containers keyed by plain coordinates without the "maven:" prefix; filled by
     * searchAndFillVersions and also by searchAndFillPackages.
     */
    private val versionCache = SLRUMap<String, VersionsContainer<out ApiPackageVersion>>(100, 100)
    /**
     * Keyed by a set, so the same filtered processor ids reuse one result whatever their order.
     */
    private val exactMatchesCache = SLRUMap<Set<String>, List<ApiPackage>>(100, 100)

    /**
     * Resolved once per provider instance from the application-level service.
     */
    private val client: PackageSearchApiClient =
        ApplicationManager.getApplication().service<PackageSearchApiClientService>().client

    override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
        // Tests get no completions here, so no network request is made.
        if (application.isUnitTestMode) return

        // Server results depend on the exact query, so completion restarts on every prefix change
        // once the prefix has at least SEARCH_PREFIX_THRESHOLD characters (longerThan(2) means
        // length 3 or more); prefixes starting with "$" or "." are excluded, matching the early
        // return below.
        result.restartCompletionOnPrefixChange(
            StandardPatterns.string().longerThan(SEARCH_PREFIX_THRESHOLD - 1)
                .andNot(StandardPatterns.string().startsWith("$"))
                .andNot(StandardPatterns.string().startsWith(".")),
        )

        val prefix = result.prefixMatcher.prefix

        if (prefix.startsWith("$") || prefix.startsWith(".")) {
            return
        }

        if (prefix.length < SEARCH_PREFIX_THRESHOLD) return

        // For a version search, the text after the last colon is dropped, so a prefix such as
        // a:b:1.2 would be looked up as a:b.
        val isVersionSearch = VERSION_SEARCH_REGEX.matches(prefix)
        val trimmedPrefix = prefix.takeIf { !isVersionSearch } ?: prefix.substringBeforeLast(":")

        val parent = parameters.position.meaningfulParent
        // The name of the property that owns the enclosing array; only "processors" enables the
        // KSP path.
        val parentType = parent?.parentArray?.parentProperty?.name
        val isKspSearch = parentType == "processors"

        when {
            isVersionSearch -> {
                searchAndFillVersions(trimmedPrefix, result)
            }

            else -> {
                // Exact KSP matches are added first, and the general search then runs as well.
                if (isKspSearch) {
                    // First query ksp packages with exact matches
                    knownKspProcessors
                        .filter { it.contains(trimmedPrefix) }
                        .toSet()
                        .let { searchAndFillPackagesByExactIds(it, parameters, result) }
                }
                searchAndFillPackages(trimmedPrefix, parameters, result)
            }
        }
    }

    private fun searchAndFillPackagesByExactIds(
        coordinates: Set<String>,
        parameters: CompletionParameters,
        result: CompletionResultSet,
    ) {
        // A failed or empty lookup returns null and adds nothing.
        val list = searchWithCache(exactMatchesCache, coordinates) {
            client.getPackageInfoByIds(coordinates.map { "maven:$it" }.toSet()).entries.map { it.value }
        } ?: return

        val items = list.map { p ->
            val lookupElement = LookupElementBuilder.create(p, p.coordinates)
                .withTypeText(p.name)
                .withIcon(PlatformIcons.LIBRARY_ICON)
                .withInsertHandler(
                    CompositeDeclarativeInsertHandler.withUniversalHandler(
                        COMPLETION_CHARS,
                        SingleInsertionDeclarativeInsertHandler(":", DeclarativeInsertHandler.PopupOptions.MemberLookup),
                    )
                )

            // Priority 2.0 lifts these exact matches above elements added with the default
            // priority.
            PrioritizedLookupElement.withPriority(lookupElement, 2.0)
        }

        val sorter = CompletionSorter.defaultSorter(parameters, result.prefixMatcher)

        // The ranking weigher runs before the "prefix" weigher, so the server's ranking outranks
        // prefix-based ordering.
        result
            .withRelevanceSorter(sorter.weighBefore("prefix", PackageSearchRankingWeigher()))
            .addAllElements(items)
    }

    private fun searchAndFillVersions(coordinates: String, result: CompletionResultSet) {
        val container =
            searchWithCache(versionCache, coordinates) {
                // singleOrNull gives null unless exactly one package comes back, and that null is
                // not cached.
                client.getPackageInfoByIds(setOf("maven:$coordinates")).entries.singleOrNull()?.value?.versions
            } ?: return

        // Keeps only versions published to at least one of PRECONFIGURED_REPOSITORIES.
        val versions =
            container.all.filter { version ->
                version.repositoryIds.any { it in PRECONFIGURED_REPOSITORIES }
            }

        val items = versions.map { version ->
            val ver = version.normalizedVersion.versionName
            // The lookup string is the full coordinate plus version, so it matches the typed
            // prefix; the popup shows only the version, and the NormalizedVersion object feeds
            // VersionNegatingWeigher.
            val builder = LookupElementBuilder.create(version.normalizedVersion, "$coordinates:$ver")
            when {
                version.normalizedVersion.isStable -> builder.withTypeText("Stable")
                else -> builder
            }.withPresentableText(ver)
        }

        val sorter: CompletionSorter = CompletionSorter.emptySorter()

        // An empty sorter with only the negating weigher lists versions in descending
        // NormalizedVersion order.
        result.withRelevanceSorter(sorter.weigh(VersionNegatingWeigher())).addAllElements(items)
    }

    // Failed searches yield null and are not cached; control-flow exceptions are rethrown
    private inline fun <K : Any, V: Any> searchWithCache(
        cache: SLRUMap<K, V>,
        key: K,
        crossinline searchMethod: suspend () -> V?,
    ): V? {
        // A cache hit skips the request; otherwise the suspend search runs in a blocking call that
        // completion cancellation can interrupt.
        return runBlockingCancellable {
            cache.get(key) ?: try {
                searchMethod()
            }
            catch (e: Exception) {
                if (e is ControlFlowException) throw e
                null
            }?.also { cache.put(key, it) }
        }
    }

    private fun searchAndFillPackages(coordinates: String, parameters: CompletionParameters, result: CompletionResultSet) {
        val element = parameters.position.meaningfulParent ?: return
        val product = getProduct(element)
        // Without a product, completion proceeds only in template files.
        if (product == null && !element.containingFile.originalFile.isAmperTemplateFile()) return

        // Completion applies only to elements inside an array that is the value of a property.
        val qualifiedName = element.parentArray?.parentProperty?.name ?: return

        // With no "@", the product's platforms are used, or jvm, android and ios when there is no
        // product. With "@", e.g. "dependencies@ios+jvm" gives aliases ios and jvm. Each alias
        // expands through product.aliases or stays as is, then only platforms the product declares
        // are kept (all are kept with no product).
        val platforms = when {
            !qualifiedName.contains("@") -> product?.platforms ?: listOf("jvm", "android", "ios")
            else -> qualifiedName.substringAfter("@").split("+").flatMap { alias ->
                product?.aliases?.get(alias) ?: listOf(alias)
            }.filter { product?.platforms?.contains(it) ?: true }
        }

        val packages: List<ApiPackage> = searchWithCache(cache, SearchKey(platforms, coordinates)) {
            client.searchPackages(
                buildSearchParameters {
                    query = coordinates
                    buildPackageType(searchBuilder = this@buildSearchParameters, platforms = platforms)
                },
            )
        } ?: return

        val items = packages.map { p ->
            versionCache.put(p.coordinates, p.versions)
            LookupElementBuilder.create(p, p.coordinates)
                .withTypeText(p.name)
                .withIcon(PlatformIcons.LIBRARY_ICON)
                .withInsertHandler(
                    CompositeDeclarativeInsertHandler.withUniversalHandler(
                        COMPLETION_CHARS,
                        SingleInsertionDeclarativeInsertHandler(":", DeclarativeInsertHandler.PopupOptions.MemberLookup)
                    )
                )
        }

        val sorter = CompletionSorter.defaultSorter(parameters, result.prefixMatcher).weighBefore("prefix", PackageSearchRankingWeigher())

        result
            .withPrefixMatcher(DependencyPrefixMatcher(result.prefixMatcher.prefix))
            .withRelevanceSorter(sorter)
            .addAllElements(items)
    }

    /**
     * A single platform selects one package type, and an unrecognized single platform adds none.
     * Several platforms build one multiplatform query listing each recognized platform. When all
     * are jvm or android, e.g. [jvm, android], a JVM jar type is added too.
     */
    private fun buildPackageType(searchBuilder: SearchParametersBuilder, platforms: List<String>) {
        searchBuilder.packagesType {
            when (platforms.size) {
                1 -> {
                    when (val platform = platforms.single()) {
                        "android" -> androidPackages()
                        "jvm" -> jvmGradlePackages("jar")
                        "iosX64", "ios", "iosArm64" -> gradlePackages {
                            kotlinMultiplatform {
                                addIosVariant(this, platform)
                            }
                        }
                    }
                }

                else -> {
                    if (platforms.all { it == "jvm" || it == "android" }) jvmGradlePackages("jar")
                    gradlePackages {
                        kotlinMultiplatform {
                            platforms.forEach { platform ->
                                when (platform) {
                                    "android" -> android()
                                    "jvm" -> jvm()
                                    "iosX64", "ios", "iosArm64" -> addIosVariant(this, platform)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * "ios" expands recursively to both the arm64 and x64 native targets; other strings add
     * nothing.
     */
    private fun addIosVariant(builder: KotlinMultiplatformBuilder, platform: String) {
        when (platform) {
            "iosX64" -> builder.native("ios_x64")
            "ios" -> {
                addIosVariant(builder, "iosArm64")
                addIosVariant(builder, "iosX64")
            }
            "iosArm64" -> builder.native("ios_arm64")
        }
    }

    private class VersionNegatingWeigher : LookupElementWeigher("version") {

        /**
         * Negation turns ascending weigher order into highest version first; elements without a
         * NormalizedVersion weigh as null.
         */
        override fun weigh(element: LookupElement) =
            NegatingComparable(element.`object` as? NormalizedVersion)
    }

    private class PackageSearchRankingWeigher : LookupElementWeigher("packageSearchApi") {

        override fun weigh(element: LookupElement): Comparable<Double> {
            // Weighers sort ascending, so negating the metric puts the highest-ranked package
            // first; a missing package or metric counts as 0.0, e.g. 0.8 becomes -0.8 and sorts
            // before 0.0.
            return -((element.`object` as? ApiPackage)?.rankingMetric ?: 0.0)
        }
    }

    companion object {
        /**
         * Minimum prefix length before any search, also used by the restart pattern.
         */
        private const val SEARCH_PREFIX_THRESHOLD = 3

        /**
         * Characters passed to the universal insert handler that trigger the ":" insertion on
         * acceptance.
         */
        private const val COMPLETION_CHARS: String = "\u0000\n\t\r"

        /**
         * Repository ids that a version must be published to before it is offered.
         */
        private val PRECONFIGURED_REPOSITORIES = setOf("maven_central", "compose_dev", "gmaven")
    }
}
