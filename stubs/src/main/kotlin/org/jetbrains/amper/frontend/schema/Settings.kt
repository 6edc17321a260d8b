// Stand-in for the build tool's frontend library: the `settings:` section of a module file, with the
// tool's defaults.
package org.jetbrains.amper.frontend.schema

import org.jetbrains.amper.frontend.api.TraceableString
import java.nio.file.Path

class Settings(
    val jvm: JvmSettings = JvmSettings(),
    val kotlin: KotlinSettings = KotlinSettings(),
    val android: AndroidSettings = AndroidSettings(),
    val compose: ComposeSettings = ComposeSettings(),
)

/** A Java release, e.g. `17`; [legacyNotation] is `1.8` for 8. */
class JavaVersion(val schemaValue: String) {
    val releaseNumber: Int? get() = schemaValue.removePrefix("1.").toIntOrNull()
    val legacyNotation: String? get() = releaseNumber?.takeIf { it <= 8 }?.let { "1.$it" }
}

class JvmSettings(val release: JavaVersion? = JavaVersion("17"), val mainClass: String? = null)

class KotlinVersion(val schemaValue: String)

class SerializationSettings(val enabled: Boolean = false, val format: String? = null)

class KotlinSettings(
    val version: String = "2.2.21",
    val languageVersion: KotlinVersion = KotlinVersion("2.2"),
    val apiVersion: KotlinVersion = languageVersion,
    val allWarningsAsErrors: Boolean = false,
    val suppressWarnings: Boolean = false,
    val progressiveMode: Boolean = false,
    val optIns: List<TraceableString>? = null,
    val freeCompilerArgs: List<TraceableString>? = null,
    val serialization: SerializationSettings = SerializationSettings(),
)

class AndroidVersion(val versionNumber: Int)

class ParcelizeSettings(val enabled: Boolean = false, val additionalAnnotations: List<TraceableString> = emptyList())

class AndroidSettings(
    val namespace: String = "org.example.namespace",
    val applicationId: String = namespace,
    val compileSdk: AndroidVersion = AndroidVersion(36),
    val minSdk: AndroidVersion = AndroidVersion(21),
    val targetSdk: AndroidVersion = compileSdk,
    val maxSdk: AndroidVersion? = null,
    val parcelize: ParcelizeSettings = ParcelizeSettings(),
    val signing: AndroidSigningSettings = AndroidSigningSettings(),
)

/** Release signing with the key store the properties file (relative to the module) describes. */
class AndroidSigningSettings(val enabled: Boolean = false, val propertiesFile: Path = Path.of("keystore.properties"))

/** The keys of the signing properties file. */
enum class KeystoreProperty(val key: String) {
    StoreFile("storeFile"), StorePassword("storePassword"), KeyAlias("keyAlias"), KeyPassword("keyPassword")
}

class ComposeSettings(val enabled: Boolean = false, val version: String? = null)
