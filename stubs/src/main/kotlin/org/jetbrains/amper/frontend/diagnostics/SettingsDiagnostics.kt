// Stand-in for the build tool's frontend library: the problems it finds in the settings of a module.
package org.jetbrains.amper.frontend.diagnostics

import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.frontend.schema.AndroidSettings
import org.jetbrains.amper.frontend.schema.AndroidVersion
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.Level
import kotlin.reflect.KProperty1

/** The Android version [versionProp] written at [element] is below [minSdkVersion]. */
class AndroidVersionShouldBeAtLeastMinSdk(
    val element: PsiElement,
    val versionProp: KProperty1<AndroidSettings, AndroidVersion?>,
    val minSdkVersion: AndroidVersion,
) : BuildProblem {
    override val buildProblemId: String get() = AndroidVersionShouldBeAtLeastMinSdkFactory.diagnosticId
    override val source = PsiBuildProblemSource(element)
    override val message: String get() = "${versionProp.name} must be at least minSdk (${minSdkVersion.versionNumber})"
    override val level: Level get() = Level.Error
}

/**
 * In this stub these four objects only hold their ids and check nothing, while the library's
 * factories inspect a module's settings and report the problem.
 */
object AndroidVersionShouldBeAtLeastMinSdkFactory {
    const val diagnosticId = "android.version.should.be.at.least.min.sdk"
}

object ComposeVersionWithDisabledCompose {
    const val diagnosticId = "compose.version.with.disabled.compose"
}

object SigningEnabledWithoutPropertiesFileFactory {
    const val diagnosticId = "signing.enabled.without.properties.file"
}

object KeystoreMustExistFactory {
    const val diagnosticId = "keystore.must.exist"
}
