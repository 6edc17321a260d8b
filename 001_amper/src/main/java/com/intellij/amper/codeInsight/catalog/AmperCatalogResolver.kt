package com.intellij.amper.codeInsight.catalog

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.getUsedCatalogForFile
import com.intellij.amper.codeInsight.reference.AmperGradleCatalogReference
import com.intellij.amper.codeInsight.withAmperQuotesHandler
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperInvocationExpression
import com.intellij.amper.lang.AmperProperty
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.lang.AmperValue
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import icons.GradleIcons
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.VersionCatalog
import org.jetbrains.amper.frontend.api.BuiltinCatalogTrace
import org.jetbrains.amper.frontend.api.DefaultTrace
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.api.ResolvedReferenceTrace
import org.jetbrains.amper.frontend.api.TraceableString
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

    /** The element [catalogAlias] (an entry [notation] of the catalog of [psiFile]) is defined by. */
    fun getCatalogPsiElement(psiFile: PsiFile, catalogAlias: String, notation: TraceableString): PsiElement? =
        getCatalogPsiElement(notation, catalogAlias, psiFile.project, psiFile)

    /** The reference of a `$catalog.alias` entry of a dependency list to its catalog entry. */
    fun getCatalogReference(element: PsiElement): PsiReference? =
        element.takeIf { it.dependencyText.let { text -> text != null && text.startsWith("$") && text != "$" } && findParentDependenciesSection(it) != null }
            ?.let(::AmperGradleCatalogReference)

    private fun getCatalogPsiElement(
        usedCatalog: VersionCatalog,
        catalogAlias: String,
        project: Project,
        psiFile: PsiFile,
    ): PsiElement? = usedCatalog.findInCatalog(catalogAlias)?.let { getCatalogPsiElement(it, catalogAlias, project, psiFile) }

    private fun getCatalogPsiElement(
        notation: TraceableString,
        catalogAlias: String,
        project: Project,
        psiFile: PsiFile,
    ): PsiElement? = notation.trace?.let {
        when (it) {
            is PsiTrace -> it.psiElement
            is DefaultTrace -> it.precedingValue?.trace?.extractPsiElementOrNull()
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

        val appType = text.removeSuffix("App") + "/app"
        return ProductType.values().firstOrNull { productType -> productType.value == appType }?.value
    }

    private fun stringValueOf(psi: PsiElement): String? = when {
        psiValueOf(psi) != null -> psiValueOf(psi)
        psi is AmperReferenceExpression && Platform[psi.text] != null -> psi.text
        // catalog reference e.g. $libs.foo
        psi is AmperReferenceExpression && psi.parent !is AmperReferenceExpression && psi.text.startsWith("$") -> psi.text
        else -> {
            val adapter = psi.getPsiWalker()?.createValueAdapter(psi)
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

            val walker = getPsiWalker() ?: return null
            val value = walker.createValueAdapter(this)
            val stringValue = if (value?.isStringLiteral == true) StringUtil.unquoteString(value.delegate.text) else null
            // A non-string value falls back to the name of the enclosing property.
            return stringValue ?: walker.getParentPropertyAdapter(this)?.name
        }
}

fun findGradleCatalog(element: PsiElement): VirtualFile? = findGradleCatalog(element.project)

/**
 * The catalog at the project root wins over gradle/libs.versions.toml. The result is null when the
 * project directory can't be determined or neither file exists.
 */
fun findGradleCatalog(project: Project): VirtualFile? {
    val projectDir = ProjectUtil.guessProjectDir(project)
    return projectDir?.findChild("libs.versions.toml")
        ?: projectDir?.findChild("gradle")?.findChild("libs.versions.toml")
}

internal fun getDependencyNames(parent: PropertyWrapper?): Set<String> {
    // A missing section, or a section whose value is not an array, gives an empty set.
    val values = parent?.valueElement?.getArrayElements() ?: return emptySet()
    return values
        .mapNotNull { value ->
            value.getDependencyText() ?: value.getObjectPropertyName()
        }
        .map {
            // Drops the last ':'-separated part, so "com.example:lib:1.2" becomes
            // "com.example:lib". Text without ':' is kept whole.
            it.substringBeforeLast(':')
        }
        .toSet()
}

internal fun findParentDependenciesSection(element: PsiElement): PropertyWrapper? {
    val walker = element.getPsiWalker()
    // The element must be a value itself, or the sole value, name or whole of its parent property.
    // Otherwise the walker is dropped and only the fallback below applies.
    return (walker
        ?.takeIf { it.createValueAdapter(element) != null
                || walker.getParentPropertyAdapter(element)?.takeIf { p -> p.values.singleOrNull()?.delegate == element || p.nameValueAdapter?.delegate == element || p.delegate == element } != null }
        ?.getParentContainer(element)
        ?.let { container ->
            generateSequence(element.parent) { it.parent }
                .takeWhile { it != container }
                .mapNotNull { walker.createValueAdapter(it)?.asArray }
                .firstOrNull()
                ?.delegate
                ?: walker.createValueAdapter(container)?.asArray?.delegate
        }
        ?.getParentProperty()
        // Fallback: the property three levels above an invocation or property element
        ?: (element.parent as? AmperInvocationExpression ?: element.parent as? AmperProperty)?.parent?.parent?.parent?.let { p -> p.getParentProperty()?.takeIf { it.ownElement == p } }
        )?.takeIf {
            // Accepts "dependencies", "Dependencies", "test-dependencies" and "testDependencies",
            // each with an optional "@qualifier" suffix. A property with no name is rejected.
            it.name?.matches(Regex("(test-?)?[dD]ependencies(@.+)?")) == true
        }
}

private fun PsiElement.getPsiWalker(): JsonLikePsiWalker? {
    return when {
        // Leaf tokens are routed by their parent's language. Any other element gets no walker, so
        // every helper below yields null for it.
        this is YAMLPsiElement
                || this is LeafPsiElement && this.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE

        this is AmperElement
                || this is LeafPsiElement && this.parent is AmperElement -> AmperJsonLikePsiWalker

        else -> null
    }
}

private fun PsiElement.getArrayElements(): List<PsiElement>? =
    getPsiWalker()?.createValueAdapter(this)?.asArray?.elements?.map { it.delegate }

private fun PsiElement.getObjectProperties(): List<PropertyWrapper>? =
    getPsiWalker()?.createValueAdapter(this)?.asObject?.propertyList?.map { PropertyWrapper(it) }

private fun PsiElement.getParentProperty(): PropertyWrapper? =
    getPsiWalker()?.getParentPropertyAdapter(this)?.let { PropertyWrapper(it) }

/**
 * An object entry counts only when it holds exactly one key, and that key is the name.
 */
private fun PsiElement.getObjectPropertyName(): String? =
    getObjectProperties()?.singleOrNull()?.name
        ?: (this as? AmperInvocationExpression)?.let { PsiTreeUtil.getChildrenOfTypeAsList(this, AmperValue::class.java).singleOrNull()?.getDependencyText() }
