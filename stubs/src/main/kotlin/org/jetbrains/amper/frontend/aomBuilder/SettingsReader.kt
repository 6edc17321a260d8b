// Stand-in for the build tool's frontend library: the `settings:` values of a fragment over the
// tool's defaults, and the problems found in them.
package org.jetbrains.amper.frontend.aomBuilder

import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.api.Trace
import org.jetbrains.amper.frontend.diagnostics.AndroidVersionShouldBeAtLeastMinSdk
import org.jetbrains.amper.frontend.diagnostics.ComposeVersionWithDisabledCompose
import org.jetbrains.amper.frontend.diagnostics.KeystoreMustExistFactory
import org.jetbrains.amper.frontend.diagnostics.SigningEnabledWithoutPropertiesFileFactory
import org.jetbrains.amper.frontend.schema.AndroidSettings
import org.jetbrains.amper.frontend.schema.AndroidSigningSettings
import org.jetbrains.amper.frontend.schema.AndroidVersion
import org.jetbrains.amper.frontend.schema.ComposeSettings
import org.jetbrains.amper.frontend.schema.JavaVersion
import org.jetbrains.amper.frontend.schema.JvmSettings
import org.jetbrains.amper.frontend.schema.KotlinSettings
import org.jetbrains.amper.frontend.schema.KeystoreProperty
import org.jetbrains.amper.frontend.schema.KotlinVersion
import org.jetbrains.amper.frontend.schema.ParcelizeSettings
import org.jetbrains.amper.frontend.schema.SerializationSettings
import org.jetbrains.amper.frontend.schema.Settings
import org.jetbrains.amper.problems.reporting.Level
import org.jetbrains.amper.problems.reporting.ProblemReporter
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.exists
import kotlin.io.path.inputStream

private fun TreeObject?.obj(name: String) = this?.get(name) as? TreeObject
private fun TreeObject?.flag(name: String) = this?.scalar(name)?.toBooleanStrictOrNull()
private fun TreeObject?.strings(name: String) = (this?.get(name) as? TreeList)?.items?.filterIsInstance<TreeScalar>()?.map { it.traceable }
private fun TreeObject?.sdk(name: String) = this?.scalar(name)?.filter(Char::isDigit)?.toIntOrNull()?.let(::AndroidVersion)

/** A feature written `name: enabled` or `name: { enabled: true, ... }`. */
private fun TreeObject?.enabled(name: String) = this?.get(name).let { (it as? TreeScalar)?.text == "enabled" || (it as? TreeObject).flag("enabled") == true }

/**
 * Only the jvm, kotlin, android and compose sections are read in this stub, so other sections the
 * tool's settings define, such as junit or ios, are neither read nor reported.
 */
internal fun readSettings(settings: TreeObject?): Settings {
    val jvm = settings.obj("jvm")
    val kotlin = settings.obj("kotlin")
    val android = settings.obj("android")
    val compose = settings.obj("compose")
    val serialization = kotlin?.get("serialization")
    val defaultKotlin = KotlinSettings()
    val languageVersion = kotlin?.scalar("languageVersion")?.let(::KotlinVersion) ?: defaultKotlin.languageVersion
    val defaultAndroid = AndroidSettings()
    val namespace = android?.scalar("namespace") ?: defaultAndroid.namespace
    val compileSdk = android.sdk("compileSdk") ?: defaultAndroid.compileSdk
    return Settings(
        jvm = JvmSettings(jvm?.scalar("release")?.let(::JavaVersion) ?: JvmSettings().release, jvm?.scalar("mainClass")),
        kotlin = KotlinSettings(
            version = kotlin?.scalar("version") ?: defaultKotlin.version,
            languageVersion = languageVersion,
            apiVersion = kotlin?.scalar("apiVersion")?.let(::KotlinVersion) ?: languageVersion,
            allWarningsAsErrors = kotlin.flag("allWarningsAsErrors") ?: false,
            suppressWarnings = kotlin.flag("suppressWarnings") ?: false,
            progressiveMode = kotlin.flag("progressiveMode") ?: false,
            optIns = kotlin.strings("optIns"),
            freeCompilerArgs = kotlin.strings("freeCompilerArgs"),
            serialization = when (serialization) {
                is TreeScalar -> SerializationSettings(serialization.text != "disabled", serialization.text.takeIf { it !in setOf("enabled", "disabled") })
                is TreeObject -> SerializationSettings(serialization.flag("enabled") ?: (serialization.scalar("format") != null), serialization.scalar("format"))
                else -> SerializationSettings()
            },
        ),
        android = AndroidSettings(
            namespace = namespace,
            applicationId = android?.scalar("applicationId") ?: namespace,
            compileSdk = compileSdk,
            minSdk = android.sdk("minSdk") ?: defaultAndroid.minSdk,
            targetSdk = android.sdk("targetSdk") ?: compileSdk,
            maxSdk = android.sdk("maxSdk"),
            parcelize = ParcelizeSettings(android.enabled("parcelize"), android.obj("parcelize").strings("additionalAnnotations").orEmpty()),
            signing = AndroidSigningSettings(android.enabled("signing"), Path.of(android.obj("signing")?.scalar("propertiesFile") ?: "keystore.properties")),
        ),
        compose = ComposeSettings(settings.enabled("compose"), compose?.scalar("version")),
        traces = settings.traces(""),
    )
}

/** Problems of a `settings` object: a Compose version without Compose, Android versions below minSdk, signing without its files. */
internal fun reportSettingsProblems(settings: TreeObject, moduleDir: Path, reporter: ProblemReporter) {
    settings.obj("compose")?.property("version")?.takeIf { !settings.enabled("compose") }
        ?.let { report(reporter, ComposeVersionWithDisabledCompose.diagnosticId, it.psi, "The Compose version is set, but Compose is not enabled", Level.Warning) }
    val android = settings.obj("android") ?: return
    val minSdk = android.sdk("minSdk") ?: AndroidSettings().minSdk
    for (version in listOf(AndroidSettings::compileSdk, AndroidSettings::targetSdk, AndroidSettings::maxSdk)) {
        val property = android.property(version.name) ?: continue
        if ((android.sdk(version.name)?.versionNumber ?: continue) < minSdk.versionNumber)
            reporter.reportMessage(AndroidVersionShouldBeAtLeastMinSdk(property.psi, version, minSdk))
    }
    if (!android.enabled("signing")) return
    val signing = android.obj("signing")?.property("enabled") ?: android.property("signing")!!
    val propertiesFile = moduleDir.resolve(android.obj("signing")?.scalar("propertiesFile") ?: "keystore.properties")
    if (!propertiesFile.exists()) return report(reporter, SigningEnabledWithoutPropertiesFileFactory.diagnosticId, signing.psi,
        "Signing is enabled, but the properties file ${propertiesFile.fileName} does not exist")
    val storeFile = Properties().apply { propertiesFile.inputStream().use(::load) }.getProperty(KeystoreProperty.StoreFile.key) ?: return
    if (!propertiesFile.resolveSibling(storeFile.replaceFirst("~", System.getProperty("user.home"))).exists())
        report(reporter, KeystoreMustExistFactory.diagnosticId, signing.psi, "The keystore $storeFile does not exist")
}

/** Where each value (not object) was written, by its dotted path. */
private fun TreeObject?.traces(prefix: String): Map<String, Trace> = this?.properties.orEmpty().flatMap { p ->
    when (val value = p.value) {
        is TreeObject -> value.traces("$prefix${p.name}.").toList()
        null -> emptyList()
        else -> listOf("$prefix${p.name}" to PsiTrace(value.psi))
    }
}.toMap()
