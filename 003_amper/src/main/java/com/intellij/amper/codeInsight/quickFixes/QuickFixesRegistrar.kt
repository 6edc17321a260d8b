/*
 * Maps build problems reported for Amper project and module files to IDE quick fixes.
 * getQuickFixes looks up a factory by the problem's buildProblemId, and the "dependency.problem"
 * entry looks up a second factory by the id of the dependency-resolution message that the problem
 * carries. The helper builders wrap fix constructors so that a missing PSI source, or a message of
 * an unexpected type, yields an empty list. Names are read from PSI through a JSON-like walker
 * chosen by whether the element is YAML or Amper syntax.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.codeInsight.intention.CommonIntentionAction
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.dependency.resolution.diagnostics.DependencyResolutionDiagnostics
import org.jetbrains.amper.dependency.resolution.diagnostics.Message
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.diagnostics.AndroidVersionShouldBeAtLeastMinSdk
import org.jetbrains.amper.frontend.diagnostics.AndroidVersionShouldBeAtLeastMinSdkFactory
import org.jetbrains.amper.frontend.diagnostics.ComposeVersionWithDisabledCompose
import org.jetbrains.amper.frontend.diagnostics.KeystoreMustExistFactory
import org.jetbrains.amper.frontend.diagnostics.SigningEnabledWithoutPropertiesFileFactory
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.DependencyCoordinatesInGradleFormat
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenClassifiersAreNotSupported
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesHaveLineBreak
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesHavePartEndingWithDot
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesHaveSlash
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesHaveSpace
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.DependencyBuildProblem
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.ModuleDependencyWithOverriddenVersion
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

internal object QuickFixesRegistrar {
    /**
     * Keyed by buildProblemId. An id with no entry gets no fixes, and several ids may share one
     * fix, as the Compose entries do.
     */
    private val registrar: Map<String, AmperBuildProblemQuickFixFactory> = mapOf(
        AndroidVersionShouldBeAtLeastMinSdkFactory.diagnosticId to AmperBuildProblemQuickFixFactory {
            // The cast requires every problem with this id to be an
            // AndroidVersionShouldBeAtLeastMinSdk; any other type throws ClassCastException
            // instead of giving an empty list.
            listOf(AndroidVersionAtLeastMinSdkQuickFix(it as AndroidVersionShouldBeAtLeastMinSdk))
        },
        "setting.value.overrides.nothing" to simpleFixOnPsiElement { RemoveRedundantSettingFix(it) },
        "compose.is.disabled" to simpleFixOnPsiElement { EnableComposeFix(it) },
        ComposeVersionWithDisabledCompose.diagnosticId to simpleFixOnPsiElement { EnableComposeFix(it) },
        "no.catalog.value" to simpleFixOnPsiElement {
            // The name comes from the single argument of an invocation. If there is no single
            // argument, or the element is not an invocation, it falls back to the element's string
            // value or its parent property name.
            val name = when (it) {
                is AmperInvocationElement -> it.invocationExpression.arguments.singleOrNull()?.let {
                    getReferenceOrStringValue(it)
                }

                else -> null
            } ?: getStringValue(it)
            // Only catalog names beginning with "$compose" get a fix. For example,
            // "$compose.foundation" gets EnableComposeFix, while "$libs.foo" returns null, which
            // simpleFixOnPsiElement drops.
            if (name?.startsWith("\$compose") == true) {
                EnableComposeFix(it)
            } else {
                null
            }
        },
        "project.module.root.is.included.by.default" to simpleFixOnPsiElement { RemoveExplicitRootModuleReferenceFix(it) },
        "project.module.glob.0.matches.nothing" to simpleFixOnPsiElement { RemoveGlobFix(it) },
        "project.module.dir.0.has.no.module.file" to UnresolvedModuleDeclarationQuickFixFactory,
        "unresolved.module.declaration" to UnresolvedModuleDeclarationQuickFixFactory,
        SigningEnabledWithoutPropertiesFileFactory.diagnosticId to simpleFixOnPsiElement { GenerateKeystorePropertiesFileFixModCommand(it) },
        KeystoreMustExistFactory.diagnosticId to simpleFixOnPsiElement { GenerateKeystoreQuickFix(it) },
        "template.name.without.postfix" to simpleFixOnPsiElement { RenameTemplateFileFix(it) },
        "unresolved.template" to UnresolvedTemplateQuickFixFactory,
        "dependency.version.is.overridden" to AmperBuildProblemQuickFixFactory {
            listOf(ModuleDependencyWithOverriddenVersionQuickFix(it as ModuleDependencyWithOverriddenVersion))
        },
        "dependency.problem" to AmperBuildProblemQuickFixFactory { buildProblem ->
            val problem = buildProblem as DependencyBuildProblem
            // The cast on the line above requires every problem with this id to be a
            // DependencyBuildProblem.
            val dependencyReporterProblemId = problem.errorMessage.id
            // This is the second-level lookup by message id. A dependency message with no
            // registered factory gives no fixes.
            val fixFactory = dependencyResolutionRegistrar[dependencyReporterProblemId] ?: return@AmperBuildProblemQuickFixFactory emptyList()
            fixFactory.buildQuickFixes(buildProblem)
        },
        "module.dependency.doesnt.have.needed.platforms" to ModuleDependencyPlatformsQuickFixFactory,
        "unresolved.module.dependency" to UnresolvedModuleDependencyQuickFixFactory,
    )

    /**
     * Keyed by the id of a DependencyBuildProblem's errorMessage and read only from the
     * "dependency.problem" lambda. Because that lambda runs only when invoked, it does not matter
     * that this map is initialised after registrar.
     */
    private val dependencyResolutionRegistrar: Map<String, AmperBuildProblemQuickFixFactory> = mapOf(
       "dependency.coordinates.in.gradle.format" to dependencyResolutionFix<DependencyCoordinatesInGradleFormat> {
            problem, message -> UnresolvedGradleMavenDependencyQuickFix(problem, message)
        },
        "maven.classifiers.are.not.supported" to dependencyResolutionFixes<MavenClassifiersAreNotSupported> {
            problem, message -> buildList {
                // The shorthand fix is listed first and only when the classifier allows it; the
                // removal fix is always offered.
                if (message.classifierCanBeShorthand) {
                    add(MavenClassifierAddMissingSpaceQuickFix(problem, message))
                }
                add(RemoveMavenClassifierQuickFix(problem, message))
            }
        },
        "maven.coordinates.have.line.break" to dependencyResolutionFix<MavenCoordinatesHaveLineBreak> { 
        problem, message -> MavenCoordinatesRemoveLineBreakQuickFix(problem, message) },
        "maven.coordinates.have.part.ending.with.dot" to dependencyResolutionFix<MavenCoordinatesHavePartEndingWithDot> {
            problem, message -> MavenCoordinatesRemoveTrailingDotsQuickFix(problem, message)
        } ,
        "maven.coordinates.have.slash" to dependencyResolutionFix<MavenCoordinatesHaveSlash> { 
        problem, message -> MavenCoordinatesRemoveSlashQuickFix(problem, message) },
        "maven.coordinates.have.space" to dependencyResolutionFix<MavenCoordinatesHaveSpace> { 
        problem, message -> MavenCoordinatesRemoveSpaceQuickFix(problem, message) },
        "platforms.are.not.supported" to PlatformsAreNotSupportedQuickFixFactory,
        DependencyResolutionDiagnostics.dependencyIsNotMultiplatform.id to DependencyIsNotMultiplatformQuickFixFactory
    )

    /**
     * Problems whose source is not a PsiBuildProblemSource, or whose PSI element is null, give no
     * fixes. A null result from fixFactory is dropped by listOfNotNull, so a factory can decline a
     * fix by returning null.
     */
    private fun simpleFixOnPsiElement(fixFactory: (PsiElement) -> CommonIntentionAction?) = AmperBuildProblemQuickFixFactory {
        val psi = (it.source as? PsiBuildProblemSource)?.psiElement
        if (psi == null) emptyList() else listOfNotNull(fixFactory(psi))
    }

    /**
     * MessageT is reified so that the `as?` check below tests the real message class at runtime.
     * factory is crossinline because it is called from inside the anonymous object rather than
     * directly in the inline body.
     */
    private inline fun <reified MessageT: Message> dependencyResolutionFix(
        crossinline factory: (problem: DependencyBuildProblem, message: MessageT) -> CommonIntentionAction
    ) = object : AmperBuildProblemQuickFixFactory {
        override fun buildQuickFixes(buildProblem: BuildProblem): List<CommonIntentionAction> {
            // A wrong problem or message type returns an empty list here instead of throwing,
            // unlike the hard casts in registrar.
            val problem = buildProblem as? DependencyBuildProblem ?: return emptyList()
            val message = problem.errorMessage as? MessageT ?: return emptyList()
            return listOf(factory(problem, message))
        }
    }

    /**
     * This works like dependencyResolutionFix, but the factory returns the whole list, which is
     * passed on unchanged and may be empty.
     */
    private inline fun <reified MessageT: Message> dependencyResolutionFixes(
        crossinline factory: (DependencyBuildProblem, MessageT) -> List<CommonIntentionAction>
    ) = object : AmperBuildProblemQuickFixFactory {
        override fun buildQuickFixes(buildProblem: BuildProblem): List<CommonIntentionAction> {
            val problem = buildProblem as? DependencyBuildProblem ?: return emptyList()
            val message = problem.errorMessage as? MessageT ?: return emptyList()
            return factory(problem, message)
        }
    }


    /**
     * This is the entry point. An unknown buildProblemId returns an empty list, so callers need no
     * null handling.
     */
    fun getQuickFixes(problem: BuildProblem): List<CommonIntentionAction> {
        val fixFactory = registrar[problem.buildProblemId] ?: return emptyList()

        return fixFactory.buildQuickFixes(problem)
    }

    // Reference expressions may name a product type, a platform or a catalog entry; anything else is read as a string literal
    fun getReferenceOrStringValue(element: PsiElement): String? {
        if (element is AmperReferenceExpression) {
            // For example, "jvmApp" becomes "jvm" + "/app" = "jvm/app", and that value is returned
            // only if some ProductType has it.
            if (element.text.endsWith("App")) {
                val productType = ProductType.values().firstOrNull { productType ->
                    productType.value == element.text.removeSuffix("App") + "/app"
                }
                if (productType != null) return productType.value
            }
            // Platform names are returned exactly as written.
            if (Platform.get(element.text) != null) return element.text
            // A "$" reference is returned only from the outermost reference expression, not from
            // one nested inside another reference.
            if (element.text.startsWith("$") && element.parent !is AmperReferenceExpression) return element.text
        }
        // Anything else goes through the walker. If there is no walker, no adapter, or the value
        // is not a string literal, the result is null. unquoteString removes the surrounding
        // quotes.
        val valueAdapter = element.jsonWalkerOrNull?.createValueAdapter(element) ?: return null
        return if (valueAdapter.isStringLiteral) StringUtil.unquoteString(valueAdapter.delegate.text) else null
    }

    /**
     * Unlike getReferenceOrStringValue, this falls back to the enclosing property's name when the
     * element is not a string literal, and it never inspects reference expressions.
     */
    private fun getStringValue(element: PsiElement): String? {
        val walker = element.jsonWalkerOrNull ?: return null
        val valueAdapter = walker.createValueAdapter(element)
        return (if (valueAdapter?.isStringLiteral == true) {
            StringUtil.unquoteString(valueAdapter.delegate.text)
        } else {
            null
        }) ?: walker.getParentPropertyAdapter(element)?.name
    }

    /**
     * A leaf token counts when its parent belongs to YAML or Amper, so bare tokens get a walker
     * too. YAML is tested first, and any other PSI gets null, so both readers above return null
     * for it.
     */
    private val PsiElement.jsonWalkerOrNull: JsonLikePsiWalker?
        get() = when {
            this is YAMLPsiElement || (this is LeafPsiElement && parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
            this is AmperElement || (this is LeafPsiElement && parent is AmperElement) -> AmperJsonLikePsiWalker
            else -> null
        }

}
