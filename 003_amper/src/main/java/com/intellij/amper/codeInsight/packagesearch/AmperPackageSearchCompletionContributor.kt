package com.intellij.amper.codeInsight.packagesearch

import com.intellij.amper.codeInsight.isDependency
import com.intellij.amper.codeInsight.meaningfulParent
import com.intellij.amper.codeInsight.parentArray
import com.intellij.amper.codeInsight.parentProperty
import com.intellij.amper.fromAmperFile
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

/** Maven coordinates by package search for the entries of dependency lists and of `processors`. */
class AmperPackageSearchCompletionContributor : CompletionContributor() {
    init {
        extend(CompletionType.BASIC, PlatformPatterns.psiElement().with(fromAmperFile()).with(object : PatternCondition<PsiElement>("dependency-value") {
            override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean =
                t.meaningfulParent?.let { isDependency(it) || it.parentArray?.parentProperty?.name == "processors" } == true
        }), AmperPackageSearchCompletionProvider())
    }
}

/** A search: its query for the platforms. */
data class SearchKey(val platforms: List<String>, val query: String)

/** `group:artifact:` and the start of a version. */
val VERSION_SEARCH_REGEX = Regex("[^:\\s]+:[^:\\s]+:[^:\\s]*")

/** KSP processors by `group:artifact`. */
val knownKspProcessors: Collection<String> = listOf(
    "androidx.room:room-compiler", "com.google.dagger:dagger-compiler", "com.google.dagger:hilt-compiler",
    "com.squareup.moshi:moshi-kotlin-codegen", "io.insert-koin:koin-ksp-compiler", "me.tatarka.inject:kotlin-inject-compiler-ksp",
)

/** Coordinates that hold the prefix anywhere (search results need not start with it), case aside. */
class DependencyPrefixMatcher(prefix: String) : PrefixMatcher(prefix) {
    override fun prefixMatches(name: String): Boolean = name.contains(prefix, ignoreCase = true)
    override fun cloneWithPrefix(prefix: String): PrefixMatcher = DependencyPrefixMatcher(prefix)
}
