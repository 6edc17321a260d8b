/*
 * Warns when an Amper module file declares a product but its directory has no source or test
 * folders, and offers quick fixes that create them. The concrete inspection visits each module
 * file, finds the top-level "product" property and hands it to checkForProduct. That method finds
 * the element holding the product type, which is where the warning is shown. checkForEmpty then
 * works out the folder names allowed by the product's platforms and their parent chains, and scans
 * the file's sibling directories for them. YAML files and Amper-language files are both read
 * through a JSON-like PSI walker suited to each.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.AmperModuleStructureGenerator
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.product
import com.intellij.amper.codeInsight.quickFixes.GenerateModuleStructureFix
import com.intellij.amper.codeInsight.quickFixes.GenerateSourceFoldersFix
import com.intellij.amper.codeInsight.quickFixes.GenerateSourceFoldersWithPlatformsFix
import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperObject
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.util.containers.addIfNotNull
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

abstract class AmperEmptyModuleInspectionBase : LocalInspectionTool() {
    protected fun checkForProduct(productProperty: PropertyWrapper, file: PsiFile, holder: ProblemsHolder) {
        // Nothing is reported if no type element can be found or the file yields no product.
        val typePsiElement = getTypePsiElement(productProperty) ?: return
        val product = file.product ?: return
        checkForEmpty(product.fullType, file, typePsiElement, holder, product.amperPlatforms)
    }

    /**
     * A leaf token is classified by its parent, so a leaf inside a YAML element gets the YAML
     * walker. Any other PSI gives null, which makes getStringValue return null.
     */
    private fun PsiElement.getPsiWalker(): JsonLikePsiWalker? = when {
        this is YAMLPsiElement || this is LeafPsiElement && parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
        this is AmperElement || this is LeafPsiElement && parent is AmperElement -> AmperJsonLikePsiWalker
        else -> null
    }

    private fun PsiElement.getStringValue(): String? {
        if (this is AmperReferenceExpression) {
            // A reference such as fooApp is rewritten as "foo/app" and compared with each
            // ProductType value. On a match, the ProductType value is returned, not the reference
            // text.
            if (this.text.endsWith("App")) {
                ProductType.values().forEach {
                    if (it.value == this.text.removeSuffix("App") + "/app") {
                        return it.value
                    }
                }
            }
            // Any name known to the Platform lookup is returned as written.
            Platform[this.text]?.let { return this.text }
            // A "$"-prefixed reference counts only when its parent is not also a reference
            // expression.
            if (this.text.startsWith("$") && parent !is AmperReferenceExpression) return this.text
        }

        val adapter = getPsiWalker()?.createValueAdapter(this)
        return if (adapter != null) {
            // Only string literals pass, with their quotes stripped. Numbers, objects and other
            // values give null.
            if (adapter.isStringLiteral) StringUtil.unquoteString(adapter.delegate.text) else null
        } else {
            null
        }
    }

    /**
     * Tries three places in order: the property value as a plain string (the short form), then a
     * "type" entry inside an object value, then the constructor reference of an AmperObject. The
     * last one is returned without the string check.
     */
    private fun getTypePsiElement(productProperty: PropertyWrapper): PsiElement? {
        productProperty.valueElement?.takeIf { it.getStringValue() != null }?.let { return it }

        val value = productProperty.valueElement

        val propertyList =
            value?.getPsiWalker()
                ?.createValueAdapter(value)
                ?.asObject
                ?.propertyList
                ?.map { PropertyWrapper(it) }

        propertyList
            ?.firstOrNull { it.name == "type" }
            ?.valueElement
            ?.takeIf { it.getStringValue() != null }?.let { return it }

        if (value is AmperObject) {
            return value.constructorReference
        }

        return null
    }

    private fun checkForEmpty(
        productType: String,
        file: PsiFile,
        typePsiElement: PsiElement,
        holder: ProblemsHolder,
        platforms: Collection<Platform>,
    ) {
        val possibleSourceFolders = getPossibleSourceFolderNames(platforms)
        // If any allowed folder exists, the module counts as non-empty and no warning is raised.
        if (!isEmptyModule(file, possibleSourceFolders)) return

        // Only generators that accept the product's full type contribute a structure-generating
        // fix.
        val availableGenerators =
            AmperModuleStructureGenerator.EP_NAME.extensionList.filter {
                it.accepts(productType)
            }
        val quickFixes =
            buildList {
                // LocalQuickFix.from can return null, so each of these two fixes is added only if
                // a fix is produced.
                addIfNotNull(LocalQuickFix.from(GenerateSourceFoldersFix()))
                addIfNotNull(LocalQuickFix.from(GenerateSourceFoldersWithPlatformsFix(platforms)))

                addAll(
                    availableGenerators.map {
                        GenerateModuleStructureFix(it.id)
                    },
                )
            }

        // The warning is anchored on the type element so the quick fixes are offered there.
        holder.registerProblem(
            typePsiElement,
            AmperBundle.message("inspections.empty.module"),
            ProblemHighlightType.WARNING,
            *quickFixes.toTypedArray(),
        )
    }

    private fun isEmptyModule(
        file: PsiFile,
        possibleSourceFolders: List<String>,
    ): Boolean {
        // Assumes the module file has a parent directory. A plain file named like a source folder
        // does not count, because only directories are matched.
        val siblingFiles = file.virtualFile.parent!!.children.filterNot { it.name in infraFiles }
        val sourceFolders = siblingFiles.filter { it.isDirectory && it.name in possibleSourceFolders }
        return sourceFolders.isEmpty()
    }

    /**
     * Each platform is walked up through all its ancestors, and the set removes ancestors shared
     * by several platforms. For example, a platform P whose only parent is COMMON gives "src",
     * "test", "src@" plus P.pretty and "test@" plus P.pretty. COMMON adds no suffixed names of its
     * own, and an empty platform collection leaves just "src" and "test".
     */
    private fun getPossibleSourceFolderNames(platforms: Collection<Platform>): List<String> {
        val allPossiblePlatforms = mutableSetOf<Platform>()
        for (platform in platforms) {
            var currentPlatform: Platform? = platform
            while (currentPlatform != null) {
                allPossiblePlatforms.add(currentPlatform)
                currentPlatform = currentPlatform.parent
            }
        }
        return buildList {
            add("src")
            add("test")
            for (platform in allPossiblePlatforms) {
                if (platform == Platform.COMMON) continue
                add("src@" + platform.pretty)
                add("test@" + platform.pretty)
            }
        }
    }

    companion object {
        // Entries of the module directory that don't count as module content
        private val infraFiles =
            setOf(
                "settings.gradle.kts",
                "gradlew",
                "gradlew.bat",
                "gradle.properties",
                "gradle",
                ".air",
                ".fleet",
                ".idea",
                ".gradle",
                "amper",
                "amper.bat",
                "build",
            )
    }
}

/**
 * Checks the `product` of module files, YAML or the Amper language (through their walkers).
 */
class AmperEmptyModuleInspection : AmperEmptyModuleInspectionBase() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
        override fun visitFile(file: PsiFile) {
            // The visitor acts only on whole files: files that are not module files, or that lack
            // a top-level product, are skipped.
            if (file.isAmperModuleFile()) file.findTopLevelProperty("product")?.let { checkForProduct(it, file, holder) }
        }
    }
}
