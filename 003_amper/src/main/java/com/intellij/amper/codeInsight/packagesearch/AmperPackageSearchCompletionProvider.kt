/*
 * Offers completion of Maven dependency coordinates and their versions in Amper files by querying
 * the Package Search API. addCompletions checks where the caret is and what prefix was typed, then
 * either lists versions for an id or searches packages, and inside a "processors" list also looks
 * up matching known KSP processors by exact id. Every network call goes through searchWithCache,
 * which blocks cancellably on the suspend client and keeps results in three SLRU maps. Package
 * searches also store each package's versions in the version cache, so a later version lookup for
 * that id needs no request. The platforms for a package search come from enclosing context blocks,
 * an "@" suffix on the dependency block, or the product, and buildPackageType turns them into
 * package-type filters.
 */
package com.intellij.amper.codeInsight.packagesearch

import com.intellij.amper.codeInsight.meaningfulParent
import com.intellij.amper.codeInsight.parentArray
import com.intellij.amper.codeInsight.parentProperty
import com.intellij.amper.codeInsight.product
import com.intellij.amper.codeInsight.withAmperQuotesHandler
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.lang.AmperContextualElement
import com.intellij.amper.lang.AmperInvocationExpression
import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.lang.impl.getContextNames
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
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.patterns.StandardPatterns.string
import com.intellij.psi.util.parentsOfType
import com.intellij.util.PlatformIcons
import com.intellij.util.ProcessingContext
import com.intellij.util.application
import com.intellij.util.containers.SLRUMap
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.idea.packagesearch.api.PackageSearchApiClientService
import org.jetbrains.packagesearch.api.v3.ApiPackage
import org.jetbrains.packagesearch.api.v3.ApiPackageVersion
import org.jetbrains.packagesearch.api.v3.VersionsContainer
import org.jetbrains.packagesearch.api.v3.http.PackageSearchApiClient
import org.jetbrains.packagesearch.api.v3.http.searchPackages
import org.jetbrains.packagesearch.api.v3.search.KotlinMultiplatformBuilder
import org.jetbrains.packagesearch.api.v3.search.SearchParametersBuilder
import org.jetbrains.packagesearch.api.v3.search.androidPackages
import org.jetbrains.packagesearch.api.v3.search.jvmGradlePackages
import org.jetbrains.packagesearch.api.v3.search.kotlinMultiplatform
import org.jetbrains.packagesearch.packageversionutils.normalization.NormalizedVersion

internal class AmperPackageSearchCompletionProvider : CompletionProvider<CompletionParameters>() {

    /**
     * Package search results, keyed by the platform list together with the query text.
     */
    private val cache = SLRUMap<SearchKey, List<ApiPackage>>(100, 100)

    /**
     * Version lists keyed by a "group:artifact" string, filled by version lookups and also by
     * every package search.
     */
    private val versionCache = SLRUMap<String, VersionsContainer<out ApiPackageVersion>>(100, 100)

    /**
     * Exact-id lookups, keyed by the whole set of requested ids.
     */
    private val exactMatchesCache = SLRUMap<Set<String>, List<ApiPackage>>(100, 100)

    val client: PackageSearchApiClient = service<PackageSearchApiClientService>().client

    override fun addCompletions(
        parameters: CompletionParameters,
        context: ProcessingContext,
        result: CompletionResultSet,
    ) {
        // Completion here would make network calls, so it is skipped in unit-test mode.
        if (application.isUnitTestMode) return

        // Inside a call expression, only a maven(...) call is completed; positions outside any
        // call go on.
        val invocation = parameters.position.parent?.parent as? AmperInvocationExpression
        if (invocation != null && invocation.firstChild?.text != "maven") return

        // Each later change to the prefix restarts completion, and so runs a new query, while the
        // prefix is longer than 2 characters and starts with neither "$" nor ".".
        result.restartCompletionOnPrefixChange(
            string().longerThan(2)
                .andNot(string().startsWith("$"))
                .andNot(string().startsWith("."))
        )
        val prefix = result.prefixMatcher.prefix

        // Prefixes starting with "$" or "." are not coordinates, so no search is run for them.
        if(prefix.startsWith("$") || prefix.startsWith(".")) return

        // Matches the longerThan(2) restart condition: fewer than 3 typed characters give no
        // results.
        if (prefix.length < SEARCH_PREFIX_THRESHOLD) return

        val isVersionSearch = prefix.matches(VERSION_SEARCH_REGEX)

        // For a version query, the id is everything before the last colon, so
        // "com.squareup:okio:3" searches versions of "com.squareup:okio".
        val coordinates = if (isVersionSearch)  {
            prefix.substringBeforeLast(":")
        } else {
            prefix
        }

        val prop = parameters.position.meaningfulParent?.parentArray?.parentProperty

        // The property that owns the list holding the caret decides whether known KSP processor
        // ids are offered.
        val isKspSearch = prop?.name == "processors"

        if (isVersionSearch) {
            searchAndFillVersions(coordinates, result)
        } else {
            if (isKspSearch) {
                // Known processor ids containing the typed text are looked up exactly and added.
                // The normal search below still runs, so both sets of results appear.
                val filtered = knownKspProcessors.filter { it.contains(coordinates) }
                searchAndFillPackagesByExactIds(filtered.toSet(), parameters, result)
            }
            searchAndFillPackages(coordinates, parameters, result)
        }
    }

    private fun searchAndFillPackagesByExactIds(coordinates: Set<String>, parameters: CompletionParameters, result: CompletionResultSet) {
        val packages = searchWithCache(exactMatchesCache, coordinates) {
            client.getPackageInfoByIds(coordinates).values.toList()
        } ?: return

        // Priority 2.0 ranks these exact matches above plain search results. When the item is
        // accepted with one of COMPLETION_CHARS, the handler inserts a single ":" and reopens the
        // lookup so that version completion can follow.
        val suggestions = packages.map { pkg ->
            PrioritizedLookupElement.withPriority(
                LookupElementBuilder.create(pkg, pkg.coordinates)
                    .withTypeText(pkg.name)
                    .withIcon(PlatformIcons.LIBRARY_ICON)
                    .withInsertHandler(CompositeDeclarativeInsertHandler.withUniversalHandler(
                        COMPLETION_CHARS,
                        SingleInsertionDeclarativeInsertHandler(":", DeclarativeInsertHandler.PopupOptions.MemberLookup)
                    )),
                2.0,
            )
        }

        result.withRelevanceSorter(
            CompletionSorter.defaultSorter(parameters, result.prefixMatcher)
                .weighBefore("prefix", PackageSearchRankingWeigher())
        )
            .addAllElements(suggestions)
    }

    private fun searchAndFillVersions(coordinates: String, result: CompletionResultSet) {
        val versions = searchWithCache(versionCache, coordinates) {
            // Takes the first package returned for the id; an unknown id yields null, which adds
            // nothing and is not cached.
            client.getPackageInfoByIds(setOf(coordinates)).values.firstOrNull()?.versions
        } ?: return

        // Only versions published in one of PRECONFIGURED_REPOSITORIES are offered.
        val suggestions: List<LookupElement> = versions.all
            .filter { version -> version.repositoryIds.any { PRECONFIGURED_REPOSITORIES.contains(it) } }
            .map {
                val ver = it.normalizedVersion.versionName
                // The lookup string is the full "coordinates:version" so that it matches the whole
                // typed prefix, while only the version name is shown.
                val lookupElement = LookupElementBuilder.create(it.normalizedVersion, "$coordinates:$ver")
                val elementWithExtraInfo = if (it.normalizedVersion.isStable) lookupElement.withTypeText("Stable") else lookupElement
                elementWithExtraInfo.withPresentableText(ver)
            }

        // An empty sorter with only the negating version weigher orders the list by
        // NormalizedVersion, highest version first.
        val sorter: CompletionSorter = CompletionSorter.emptySorter()
        result.withRelevanceSorter(
            sorter.weigh(VersionNegatingWeigher())
        ).addAllElements(suggestions)
    }

    // Reuses a cached result for the key, otherwise runs the search and caches a non-null result;
    // a failed search yields null and is not cached, control-flow exceptions are rethrown
    private fun <K, V : Any> searchWithCache(cache: SLRUMap<K, V>, key: K, searchMethod: suspend () -> V?): V? = runBlockingCancellable {
        cache.get(key) ?: try {
            searchMethod()
        }
        catch (e: Exception) {
            // Control-flow exceptions such as cancellation must propagate. Any other failure just
            // means no suggestions.
            if (e is ControlFlowException) throw e
            null
        }?.also { cache.put(key, it) }
    }

    /**
     * A single platform picks one package kind: "jvm" asks for jar packages, "android" for Android
     * packages, and iOS names for multiplatform native targets; any other single name adds no
     * type. With several platforms, one multiplatform filter lists every target, and jar packages
     * are added as well when the list is only jvm and android. For example, ["jvm","android"]
     * gives jar packages plus multiplatform packages with jvm and android targets.
     */
    fun SearchParametersBuilder.buildPackageType(
        platforms: List<String>,
    ) {
        packagesType {
            if (platforms.size == 1) {
                when (val platform = platforms.single()) {
                    "jvm" -> jvmGradlePackages("jar")
                    "android" -> androidPackages()
                    "ios", "iosX64", "iosArm64" -> gradlePackages {
                        kotlinMultiplatform { addIosVariant(platform) }
                    }
                }
            } else {
                // platform sets made only of jvm and android also accept plain jar packages
                if (platforms.all { it == "jvm" || it == "android" }) {
                    jvmGradlePackages("jar")
                }
                gradlePackages {
                    kotlinMultiplatform {
                        platforms.forEach { platform ->
                            when (platform) {
                                "jvm" -> jvm()
                                "android" -> android()
                                "ios", "iosX64", "iosArm64" -> addIosVariant(platform)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * "ios" expands into both the ios_arm64 and the ios_x64 native targets.
     */
    private fun KotlinMultiplatformBuilder.addIosVariant(platform: String) {
        when (platform) {
            "ios" -> {
                addIosVariant("iosArm64")
                addIosVariant("iosX64")
            }
            "iosX64" -> native("ios_x64")
            "iosArm64" -> native("ios_arm64")
        }
    }

    private fun searchAndFillPackages(
        coordinates: String,
        parameters: CompletionParameters,
        result: CompletionResultSet,
    ) {
        val fileElement = parameters.position.meaningfulParent

        if (fileElement == null) {
            return
        }

        val product =  fileElement.product
        // Completion needs either a product declaration or an Amper template file; otherwise
        // nothing is offered.
        if (product == null && !fileElement.containingFile.originalFile.isAmperTemplateFile()) return

        val dependencyElement = fileElement.parentArray

        // An empty name means that no "@" platform suffix applies.
        val dependencyBlockText = dependencyElement?.parentProperty?.name ?: ""

        // Null outside any context block, so the root of an Amper file takes the product's platforms.
        val outerPlatforms = fileElement.language.takeIf { it is AmperLanguage }?.let {
            // The walk includes the element itself. Each context name is expanded through the
            // product's aliases, and names that Platform does not know are dropped.
            fileElement
            .parentsOfType<AmperContextualElement>(true)
            .flatMap { it.getContextNames() }
            .flatMap { product?.aliases?.get(it) ?: listOf(it) }
            .mapNotNull { Platform.get(it)?.pretty }
            .toList()
            .ifEmpty { null }
        }

        // Example: in block "dependencies@jvm+mobile", where alias mobile is [android, iosArm64]
        // and the product platforms are [jvm, android], the result is [jvm, android]. The iOS
        // entry is filtered out because the product does not declare it. With no product, root
        // dependencies fall back to jvm, android and ios.
        val platforms = run {
            // dependencies on root block
            if (outerPlatforms == null && !dependencyBlockText.contains("@")) {
                product?.platforms ?: listOf("jvm", "android", "ios")
            } else {
                outerPlatforms ?: dependencyBlockText.substringAfter("@").split("+").flatMap { platform ->
                    product?.aliases?.get(platform) ?: listOf(platform)
                }.filter { product?.platforms?.contains(it) ?: true }
            }
        }

        // The platforms are part of the key, so the same text typed under different platform sets
        // is searched separately.
        val packages = searchWithCache(cache, SearchKey(platforms, coordinates)) {
            client.searchPackages {
                searchQuery = coordinates
                buildPackageType(platforms)
            }
        }

        if (packages == null) {
            return
        }

        // Seeds versionCache for every suggested package, so typing a version after picking one
        // needs no further request.
        val suggestions = packages.map { pkg ->
            versionCache.put(pkg.coordinates, pkg.versions)
            // Accepting a package inserts the same trailing ":" here, and the handler is also
            // passed through withAmperQuotesHandler for this element.
            LookupElementBuilder.create(pkg, pkg.coordinates)
                .withTypeText(pkg.name)
                .withIcon(PlatformIcons.LIBRARY_ICON)

                .withInsertHandler(CompositeDeclarativeInsertHandler.withUniversalHandler(
                    COMPLETION_CHARS,
                    SingleInsertionDeclarativeInsertHandler(":", DeclarativeInsertHandler.PopupOptions.MemberLookup)
                )).withAmperQuotesHandler(fileElement, pkg.coordinates) { context, item ->
                CompositeDeclarativeInsertHandler.withUniversalHandler(COMPLETION_CHARS, SingleInsertionDeclarativeInsertHandler(":", DeclarativeInsertHandler.PopupOptions.MemberLookup))
                    .handleInsert(context, item)
            }
        }

        val sorter = CompletionSorter.defaultSorter(parameters, result.prefixMatcher)
        val weighedSorter = sorter.weighBefore("prefix", PackageSearchRankingWeigher())
        // The result set gets a DependencyPrefixMatcher built from the same typed prefix before
        // the suggestions are added.
        return result.withPrefixMatcher(DependencyPrefixMatcher(result.prefixMatcher.prefix))
            .withRelevanceSorter(weighedSorter).addAllElements(suggestions)
    }

    /**
     * Negates the natural order of NormalizedVersion so that newer versions sort first. Objects
     * that are not versions give null.
     */
    private class VersionNegatingWeigher: LookupElementWeigher("version") {
        override fun weigh(element: LookupElement): NegatingComparable<*> {
            return NegatingComparable<Nothing>(element.getObject() as? NormalizedVersion)
        }
    }

    private class PackageSearchRankingWeigher: LookupElementWeigher("packageSearchApi") {
        override fun weigh(element: LookupElement): Comparable<Double> {
            // Weights sort ascending, so negating the ranking puts popular packages first: a
            // metric of 0.9 becomes -0.9 and sorts before 0.2, which becomes -0.2. A missing
            // metric counts as 0.
            val pkg = element.getObject() as? ApiPackage ?: return -0.0
            return -(pkg.rankingMetric ?: 0.0)
        }
    }

    companion object {
        private const val SEARCH_PREFIX_THRESHOLD = 3
        /**
         * Completion characters that trigger the ":" insertion: the NUL character used for a plain
         * accept, newline, tab and carriage return.
         */
        private const val COMPLETION_CHARS = "\u0000\n\t\r"
        /**
         * Repository ids a version must be available from to be offered.
         */
        private val PRECONFIGURED_REPOSITORIES = setOf("maven_central", "compose_dev", "gmaven")
    }
}
