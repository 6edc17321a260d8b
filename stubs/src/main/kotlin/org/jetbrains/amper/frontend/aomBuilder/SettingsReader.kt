// Stand-in for the build tool's frontend library: the `settings:` values of a fragment over the
// tool's defaults.
package org.jetbrains.amper.frontend.aomBuilder

import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.api.Trace
import org.jetbrains.amper.frontend.schema.AndroidSettings
import org.jetbrains.amper.frontend.schema.AndroidVersion
import org.jetbrains.amper.frontend.schema.ComposeSettings
import org.jetbrains.amper.frontend.schema.JavaVersion
import org.jetbrains.amper.frontend.schema.JvmSettings
import org.jetbrains.amper.frontend.schema.KotlinSettings
import org.jetbrains.amper.frontend.schema.KotlinVersion
import org.jetbrains.amper.frontend.schema.ParcelizeSettings
import org.jetbrains.amper.frontend.schema.SerializationSettings
import org.jetbrains.amper.frontend.schema.Settings

private fun TreeObject?.obj(name: String) = this?.get(name) as? TreeObject
private fun TreeObject?.flag(name: String) = this?.scalar(name)?.toBooleanStrictOrNull()
private fun TreeObject?.strings(name: String) = (this?.get(name) as? TreeList)?.items?.filterIsInstance<TreeScalar>()?.map { it.traceable }
private fun TreeObject?.sdk(name: String) = this?.scalar(name)?.filter(Char::isDigit)?.toIntOrNull()?.let(::AndroidVersion)

/** A feature written `name: enabled` or `name: { enabled: true, ... }`. */
private fun TreeObject?.enabled(name: String) = this?.get(name).let { (it as? TreeScalar)?.text == "enabled" || (it as? TreeObject).flag("enabled") == true }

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
        ),
        compose = ComposeSettings(settings.enabled("compose"), compose?.scalar("version")),
        traces = settings.traces(""),
    )
}

/** Where each value (not object) was written, by its dotted path. */
private fun TreeObject?.traces(prefix: String): Map<String, Trace> = this?.properties.orEmpty().flatMap { p ->
    when (val value = p.value) {
        is TreeObject -> value.traces("$prefix${p.name}.").toList()
        null -> emptyList()
        else -> listOf("$prefix${p.name}" to PsiTrace(value.psi))
    }
}.toMap()
