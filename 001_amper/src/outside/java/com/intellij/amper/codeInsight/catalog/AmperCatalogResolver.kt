package com.intellij.amper.codeInsight.catalog

import com.intellij.amper.codeInsight.getUsedCatalogForFile
import com.intellij.amper.codeInsight.withAmperQuotesHandler
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import icons.GradleIcons
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.VersionCatalog
import org.jetbrains.amper.frontend.api.BuiltinCatalogTrace
import org.jetbrains.amper.frontend.api.DefaultTrace
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.api.ResolvedReferenceTrace
import org.jetbrains.amper.frontend.api.TransformedValueTrace
import org.jetbrains.amper.frontend.messages.extractPsiElementOrNull
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker
import org.toml.lang.psi.TomlFileType

object AmperCatalogResolver {
    data class BuiltInFileHolder(val file: LightVirtualFile, val offsets: Map<String, Int>)

    private fun cachedBuiltInCatalog(psiFile: PsiFile): BuiltInFileHolder? =
        CachedValuesManager.getManager(psiFile.project).getCachedValue(psiFile) {
            /**
             * The value depends on psiFile, so the generated catalog is rebuilt whenever that file
             * changes.
             */
            CachedValueProvider.Result(
                getUsedCatalogForFile(psiFile)?.entries?.let { entries ->
                    val builtInPart = entries.filter { it.value.trace is BuiltinCatalogTrace }

                    val offsets = mutableMapOf<String, Int>()
                    val builtInText = buildString {
                        append("[libraries]").append('\n')
                        builtInPart.forEach {
                            // The offset is taken before the key is appended, so it points at the
                            // alias's first character. The count includes the "[libraries]"
                            // header, so the first entry's offset is 12.
                            offsets[it.key] = length
                            append("${it.key} = \"${it.value}\"").append('\n')
                        }
                    }

                    // Read-only, so navigating into the generated text cannot edit it.
                    LightVirtualFile("Built-in Catalog", TomlFileType, builtInText).apply {
                        isWritable = false
                    }.let {
                        BuiltInFileHolder(it, offsets)
                    }
                },
                psiFile
            )
        }

    fun findAlreadyDeclared(element: PsiElement): AmperCatalogEntry? {
        val libraryText = element.dependencyText ?: return null
        return findAlreadyDeclared(element.containingFile, libraryText)
    }

    fun findAlreadyDeclared(file: PsiFile, coordinates: String): AmperCatalogEntry? {
        val usedCatalog = getUsedCatalogForFile(file) ?: return null

        // "a:b:1.0" gives "a:b". Coordinates with fewer than two parts give null, and no lookup is
        // done.
        val moduleName = coordinates.moduleName ?: return null
        val candidates = usedCatalog.entries.entries.filter { (_, location) ->
            location.value.moduleName == moduleName
        }

        // An exact coordinates match wins. Otherwise any entry with the same group and artifact is
        // used, so a different version still resolves to an existing alias.
        val entry = candidates.firstOrNull { it.value.value == coordinates }
            ?: candidates.firstOrNull()
            ?: return null

        return AmperCatalogEntry(entry.key, entry.value.value.dependencyVersionFromCoordinates, entry.value.trace)
    }

    fun replaceToCatalogIfPossible(coordinates: String, file: PsiFile): String {
        val entry = findAlreadyDeclared(file, coordinates)
        // Yields "$alias" when the group and artifact are already in the catalog, even if the
        // version differs. Otherwise the coordinates are returned unchanged.
        return entry?.catalogAlias?.let { "$$it" } ?: coordinates
    }

    private val String.moduleName: String?
        get() = split(":").takeIf { it.size >= 2 }?.let {
            "${it[0]}:${it[1]}"
        }

    /**
     * "a:b:1.0" gives "1.0". "a:b" gives null.
     */
    internal val String.dependencyVersionFromCoordinates: String?
        get() = split(":").takeIf { it.size >= 3 }?.get(2)

    fun getCatalogPsiElement(element: PsiElement): PsiElement? {
        val project = element.project
        val usedCatalog = getUsedCatalogForFile(element.containingFile) ?: return null

        // Catalog keys are looked up without the leading "$".
        val catalogAlias = element.dependencyText?.removePrefix("$")
        return catalogAlias?.let {
            getCatalogPsiElement(usedCatalog, it, project, element.containingFile)
        }
    }

    private fun getCatalogPsiElement(
        usedCatalog: VersionCatalog,
        catalogAlias: String,
        project: Project,
        psiFile: PsiFile,
    ): PsiElement? = usedCatalog.findInCatalog(catalogAlias)?.trace?.let {
        when (it) {
            is PsiTrace -> it.psiElement
            is DefaultTrace -> it.precedingValue?.trace?.let { trace ->
                trace.extractPsiElementOrNull()
            }
            // Built ins
            is BuiltinCatalogTrace -> {
                val builtInFile = cachedBuiltInCatalog(psiFile) ?: return null
                val offset = builtInFile.offsets[catalogAlias] ?: return null
                val psiBuiltInFile = PsiManager.getInstance(project).findFile(builtInFile.file) ?: return null
                // Climbs three levels from the token at the alias's recorded offset, so the target
                // is an enclosing element rather than the bare leaf.
                psiBuiltInFile.findElementAt(offset)?.parent?.parent?.parent
            }
            is ResolvedReferenceTrace -> it.resolvedValue.extractPsiElementOrNull()
            is TransformedValueTrace -> it.definitionTrace.extractPsiElementOrNull()
        }
    }

    fun getVariants(element: PsiElement): List<LookupElementBuilder> {
        val usedCatalog = getUsedCatalogForFile(element.containingFile) ?: return listOf()

        val project = element.project
        val psiFile = element.containingFile
        // Aliases whose PSI element cannot be found are dropped from completion.
        return usedCatalog.entries.keys.mapNotNull { alias ->
            getCatalogPsiElement(usedCatalog, alias, project, psiFile)?.let {
                val builder = LookupElementBuilder.create(it, "$$alias")
                    .withIcon(GradleIcons.Gradle)
                builder.withAmperQuotesHandler(element, alias)
            }
        }
    }

    // Maps a reference like "jvmApp" to the matching product type value "jvm/app"
    private fun psiValueOf(element: PsiElement?): String? {
        // Only reference expressions ending in "App" qualify. For example, "jvmApp" becomes
        // "jvm/app", which is kept only if it equals a ProductType value.
        val text = element?.takeIf { it is AmperReferenceExpression }?.text?.takeIf { it.endsWith("App") }
            ?: return null

        val appType = text.removeSuffix("App") + "/" + "app"
        return ProductType.values().firstOrNull { productType -> productType.value == appType }?.value
    }

    private fun stringValueOf(psi: PsiElement): String? = when {
        psiValueOf(psi) != null -> psiValueOf(psi)
        psi is AmperReferenceExpression && Platform[psi.text] != null -> psi.text
        // catalog reference e.g. $libs.foo
        psi is AmperReferenceExpression && psi.parent !is AmperReferenceExpression && psi.text.startsWith("$") -> psi.text
        else -> {
            val adapter = psiWalker(psi)?.createValueAdapter(psi)
            if (adapter?.isStringLiteral == true) StringUtil.unquoteString(adapter.delegate.text) else null
        }
    }

    private val PsiElement.dependencyText: String?
        get() {
            if (this is AmperInvocationElement) {
                // Only a single-argument invocation is read this way. Anything else falls through
                // to the JSON-like walker.
                val valueOf = invocationExpression.arguments.singleOrNull()?.let { stringValueOf(it) }
                if (valueOf != null) return valueOf
            }

            val walker = psiWalker(this) ?: return null
            val value = walker.createValueAdapter(this)
            val stringValue = if (value?.isStringLiteral == true) StringUtil.unquoteString(value.delegate.text) else null
            // A non-string value falls back to the name of the enclosing property.
            return stringValue ?: walker.getParentPropertyAdapter(this)?.name
        }

    private fun psiWalker(psi: PsiElement?): JsonLikePsiWalker? = when {
        // Leaf tokens count when their parent belongs to the language, so the caret's leaf element
        // resolves too.
        psi is YAMLPsiElement || (psi is LeafPsiElement && psi.parent is YAMLPsiElement) -> YamlJsonPsiWalker
        psi is AmperElement || (psi is LeafPsiElement && psi.parent is AmperElement) -> AmperJsonLikePsiWalker
        else -> null
    }
}
