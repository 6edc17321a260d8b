/*
 * Quick fixes for Amper build problems are found through a table keyed by build problem id, where
 * each entry is a factory that turns a problem into zero or more intention actions.
 * `getQuickFixes` looks up the problem's id and then appends whatever every registered
 * `AmperQuickFixContributor` extension offers. Problems with the id "dependency.problem" are
 * dispatched a second time, by the id of their error message, through a smaller table. Private
 * helpers build the common factory shapes: one reads the PSI element from the problem's source,
 * and the others cast to a specific Maven coordinates problem type.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.codeInsight.intention.CommonIntentionAction
import com.intellij.psi.PsiElement
import org.jetbrains.amper.dependency.resolution.diagnostics.DependencyResolutionDiagnostics
import org.jetbrains.amper.frontend.diagnostics.AndroidVersionShouldBeAtLeastMinSdk
import org.jetbrains.amper.frontend.diagnostics.AndroidVersionShouldBeAtLeastMinSdkFactory
import org.jetbrains.amper.frontend.diagnostics.ComposeVersionWithDisabledCompose
import org.jetbrains.amper.frontend.diagnostics.KeystoreMustExistFactory
import org.jetbrains.amper.frontend.diagnostics.SigningEnabledWithoutPropertiesFileFactory
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.DependencyBuildProblem
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.frontend.tree.reading.maven.DependencyCoordinatesInGradleFormat
import org.jetbrains.amper.frontend.tree.reading.maven.MavenClassifiersAreNotSupported
import org.jetbrains.amper.frontend.tree.reading.maven.MavenCoordinatesHaveLineBreak
import org.jetbrains.amper.frontend.tree.reading.maven.MavenCoordinatesHavePartEndingWithDot
import org.jetbrains.amper.frontend.tree.reading.maven.MavenCoordinatesHaveSlash
import org.jetbrains.amper.frontend.tree.reading.maven.MavenCoordinatesHaveSpace
import org.jetbrains.amper.frontend.tree.reading.maven.MavenCoordinatesParsingProblem
import org.jetbrains.amper.problems.reporting.BuildProblem

object AmperQuickFixesRegistrar {
    /**
     * Several ids share one factory, so two different diagnostics can offer the same fix, for
     * example both module-declaration ids lead to `UnresolvedModuleDeclarationQuickFixFactory`.
     */
    private val registrar: Map<String, AmperBuildProblemQuickFixFactory> = mapOf(
        AndroidVersionShouldBeAtLeastMinSdkFactory.diagnosticId to
            AmperBuildProblemQuickFixFactory { problem ->
                listOf(AndroidVersionAtLeastMinSdkQuickFix(problem as AndroidVersionShouldBeAtLeastMinSdk))
            },

        "setting.value.overrides.nothing" to simpleFixOnPsiElement { RemoveRedundantSettingFix(it) },
        "compose.is.disabled" to simpleFixOnPsiElement { EnableComposeFix(it) },
        ComposeVersionWithDisabledCompose.diagnosticId to simpleFixOnPsiElement { EnableComposeFix(it) },
        "no.catalog.value" to simpleFixOnPsiElement { if (it.getDependencyText()?.startsWith("\$compose") == true) EnableComposeFix(it) else null },
        "project.module.root.is.included.by.default" to simpleFixOnPsiElement { RemoveExplicitRootModuleReferenceFix(it) },
        "project.module.glob.0.matches.nothing" to simpleFixOnPsiElement { RemoveGlobFix(it) },
        "project.module.dir.0.has.no.module.file" to UnresolvedModuleDeclarationQuickFixFactory,
        "unresolved.module.declaration" to UnresolvedModuleDeclarationQuickFixFactory,
        SigningEnabledWithoutPropertiesFileFactory.diagnosticId to
            simpleFixOnPsiElement { GenerateKeystorePropertiesFileFixModCommand(it) },
        KeystoreMustExistFactory.diagnosticId to simpleFixOnPsiElement { GenerateKeystoreQuickFix(it) },
        "template.name.without.postfix" to simpleFixOnPsiElement { RenameTemplateFileFix(it) },
        "unresolved.template" to UnresolvedTemplateQuickFixFactory,

        "dependency.version.is.overridden" to ModuleDependencyWithOverriddenVersionQuickFixFactory,

        "dependency.coordinates.in.gradle.format" to mavenCoordinatesFix<DependencyCoordinatesInGradleFormat> {
            UnresolvedGradleMavenDependencyQuickFix(it)
        },

        "dependency.problem" to AmperBuildProblemQuickFixFactory { problem ->
            (problem as DependencyBuildProblem).let {
                val message = it.errorMessage
                // This reads `dependencyResolutionRegistrar`, which is declared below. That works
                // because the lambda runs only when fixes are requested, after the object is fully
                // initialized. A message id with no entry there gives an empty list.
                dependencyResolutionRegistrar[message.id]?.buildQuickFixes(it) ?: emptyList()
            }
        },

        "maven.classifiers.are.not.supported" to mavenCoordinatesFixes<MavenClassifiersAreNotSupported> {
            // The result holds one or two fixes. The space-inserting fix comes first when the
            // classifier can be written in shorthand, and removing the classifier is always
            // offered last.
            val fixes = mutableListOf<CommonIntentionAction>()

            if (it.classifierCanBeShorthand) {
                fixes.add(MavenClassifierAddMissingSpaceQuickFix(it))
            }

            fixes.add(RemoveMavenClassifierQuickFix(it))
            fixes
        },
        "maven.coordinates.have.line.break" to mavenCoordinatesFix<MavenCoordinatesHaveLineBreak> {
            MavenCoordinatesRemoveLineBreakQuickFix(it)
        },
        "maven.coordinates.have.part.ending.with.dot" to mavenCoordinatesFix<MavenCoordinatesHavePartEndingWithDot> {
            MavenCoordinatesRemoveTrailingDotsQuickFix(it)
        },
        "maven.coordinates.have.slash" to mavenCoordinatesFix<MavenCoordinatesHaveSlash> { MavenCoordinatesRemoveSlashQuickFix(it) },
        "maven.coordinates.have.space" to mavenCoordinatesFix<MavenCoordinatesHaveSpace> { MavenCoordinatesRemoveSpaceQuickFix(it) },

        "module.dependency.doesnt.have.needed.platforms" to ModuleDependencyPlatformsQuickFixFactory,
        "unresolved.module.dependency" to UnresolvedModuleDependencyQuickFixFactory,

        "product.type.does.not.have.default.platforms" to AddPlatformsToLibQuickFix,
    )

    /**
     * This table is consulted only from the "dependency.problem" entry, and it is keyed by the
     * error message id rather than by the build problem id.
     */
    private val dependencyResolutionRegistrar: Map<String, AmperBuildProblemQuickFixFactory> = mapOf(
        "platforms.are.not.supported" to PlatformsAreNotSupportedQuickFixFactory,
        DependencyResolutionDiagnostics.dependencyIsNotMultiplatform.id to DependencyIsNotMultiplatformQuickFixFactory,
    )

    /**
     * The result is empty when the problem's source is not a `PsiBuildProblemSource` or carries no
     * element. A null from `fixFactory` is dropped too, so the "no.catalog.value" entry offers
     * `EnableComposeFix` only when the dependency text starts with "$compose".
     */
    private fun simpleFixOnPsiElement(fixFactory: (PsiElement) -> CommonIntentionAction?): AmperBuildProblemQuickFixFactory {
        return AmperBuildProblemQuickFixFactory { problem ->
            (problem.source as? PsiBuildProblemSource)?.psiElement?.let { e -> listOfNotNull(fixFactory(e)) } ?: listOf()
        }
    }

    // Problems of another type than ProblemT get no quick fixes
    private inline fun <reified ProblemT : MavenCoordinatesParsingProblem> mavenCoordinatesFixes(
        noinline factory: (ProblemT) -> List<CommonIntentionAction>
    ): AmperBuildProblemQuickFixFactory {
        // `reified` lets the `as?` check the real runtime type. `noinline` is needed because the
        // lambda is stored inside the returned factory rather than called in place.
        return AmperBuildProblemQuickFixFactory {
            val problem = it as? ProblemT ?: return@AmperBuildProblemQuickFixFactory emptyList()
            factory(problem)
        }
    }

    /**
     * This is the single-fix form of `mavenCoordinatesFixes`: it wraps the one action in a list
     * and also gives an empty list when the problem is of another type.
     */
    private inline fun <reified ProblemT : MavenCoordinatesParsingProblem> mavenCoordinatesFix(
        noinline factory: (ProblemT) -> CommonIntentionAction
    ): AmperBuildProblemQuickFixFactory {
        return AmperBuildProblemQuickFixFactory {
            val problem = it as? ProblemT ?: return@AmperBuildProblemQuickFixFactory emptyList()
            listOf(factory(problem))
        }
    }

    /**
     * Fixes from the table come first, followed by each extension's fixes in extension list order.
     * An id with no table entry still gets the contributors' fixes.
     */
    fun getQuickFixes(problem: BuildProblem): List<CommonIntentionAction> =
        registrar[problem.buildProblemId]?.buildQuickFixes(problem).orEmpty() +
                AmperQuickFixContributor.EP_NAME.extensionList.flatMap { it.provideQuickFixes(problem) }
}
