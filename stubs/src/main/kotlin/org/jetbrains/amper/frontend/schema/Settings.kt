// Stand-in for the build tool's frontend library: the `settings:` section of a module file, with the
// tool's defaults.
package org.jetbrains.amper.frontend.schema

import org.jetbrains.amper.frontend.api.SchemaDoc
import org.jetbrains.amper.frontend.api.Shorthand
import org.jetbrains.amper.frontend.api.Trace
import org.jetbrains.amper.frontend.api.TraceableString
import org.jetbrains.amper.frontend.types.MainClass
import java.nio.file.Path

/**
 * The tool's settings have more sections than these four, such as `ios`, `publishing` and `kover`,
 * and values under those sections get no type in this stub.
 */
@SchemaDoc("How the sources are compiled and packaged")
class Settings(
    @SchemaDoc("JVM settings: the Java release and the main class") val jvm: JvmSettings = JvmSettings(),
    @SchemaDoc("Kotlin compiler settings") val kotlin: KotlinSettings = KotlinSettings(),
    @SchemaDoc("Android settings: namespace, application id, SDK levels") val android: AndroidSettings = AndroidSettings(),
    @SchemaDoc("Compose Multiplatform: `compose: enabled` turns it on") val compose: ComposeSettings = ComposeSettings(),
    /** Where each value set in a file was written, by its dotted path (`jvm.release`). */
    val traces: Map<String, Trace> = emptyMap(),
)

/** A Java release, e.g. `17` (or `1.8` for 8). */
class JavaVersion(val schemaValue: String) {
    val releaseNumber: Int? get() = schemaValue.removePrefix("1.").toIntOrNull()
    override fun toString() = schemaValue
}

@SchemaDoc("JVM settings")
class JvmSettings(
    @SchemaDoc("The Java release the code is compiled for and may use the API of (e.g. `17`, `21`)") val release: JavaVersion? = JavaVersion("17"),
    @MainClass @SchemaDoc("The fully qualified name of the class whose `main` runs an app (`com.example.MainKt`)") val mainClass: String? = null,
)

class KotlinVersion(val schemaValue: String) {
    override fun toString() = schemaValue
}

@SchemaDoc("Kotlin serialization")
class SerializationSettings(
    @Shorthand @SchemaDoc("Whether the serialization compiler plug-in runs") val enabled: Boolean = false,
    @Shorthand @SchemaDoc("The format whose library is added (`json`, `protobuf`, ...)") val format: String? = null,
)

/**
 * The tool's Kotlin settings also have sections such as `ksp`, `allOpen` and `noArg`, which this
 * stub leaves out.
 */
@SchemaDoc("Kotlin compiler settings")
class KotlinSettings(
    @SchemaDoc("The version of the Kotlin compiler and standard library") val version: String = "2.2.21",
    @SchemaDoc("The version of the language the sources may use (`2.1`, `2.2`)") val languageVersion: KotlinVersion = KotlinVersion("2.2"),
    @SchemaDoc("The version of the standard library API the sources may use; the language version by default") val apiVersion: KotlinVersion = languageVersion,
    @SchemaDoc("Whether warnings fail the compilation") val allWarningsAsErrors: Boolean = false,
    @SchemaDoc("Whether warnings are not reported") val suppressWarnings: Boolean = false,
    @SchemaDoc("Whether the compiler applies the fixes of the progressive mode") val progressiveMode: Boolean = false,
    @SchemaDoc("Opt-in requirements the sources use without annotating each use") val optIns: List<TraceableString>? = null,
    @SchemaDoc("More arguments for the Kotlin compiler") val freeCompilerArgs: List<TraceableString>? = null,
    @SchemaDoc("Kotlin serialization: `serialization: json` turns it on with a format") val serialization: SerializationSettings = SerializationSettings(),
)

class AndroidVersion(val versionNumber: Int) {
    override fun toString() = versionNumber.toString()
}

@SchemaDoc("Parcelable code generation")
class ParcelizeSettings(
    @Shorthand @SchemaDoc("Whether the Parcelize compiler plug-in runs") val enabled: Boolean = false,
    @SchemaDoc("More annotations that mark classes to parcelize") val additionalAnnotations: List<TraceableString> = emptyList(),
)

@SchemaDoc("Android settings")
class AndroidSettings(
    @SchemaDoc("The package of the generated `R` class") val namespace: String = "org.example.namespace",
    @SchemaDoc("The id of the app in the store and on devices; the namespace by default") val applicationId: String = namespace,
    @SchemaDoc("The SDK level the code is compiled against") val compileSdk: AndroidVersion = AndroidVersion(36),
    @SchemaDoc("The lowest SDK level the app runs on") val minSdk: AndroidVersion = AndroidVersion(21),
    @SchemaDoc("The SDK level the app is tested for; the compile SDK by default") val targetSdk: AndroidVersion = compileSdk,
    @SchemaDoc("The highest SDK level the app runs on") val maxSdk: AndroidVersion? = null,
    @SchemaDoc("Parcelable code generation: `parcelize: enabled` turns it on") val parcelize: ParcelizeSettings = ParcelizeSettings(),
    @SchemaDoc("Release signing: `signing: enabled` turns it on") val signing: AndroidSigningSettings = AndroidSigningSettings(),
)

/** Release signing with the key store the properties file (relative to the module) describes. */
@SchemaDoc("Release signing")
class AndroidSigningSettings(
    @Shorthand @SchemaDoc("Whether release builds are signed") val enabled: Boolean = false,
    @SchemaDoc("The properties file that describes the key store") val propertiesFile: Path = Path.of("keystore.properties"),
)

/** The keys of the signing properties file. */
enum class KeystoreProperty(val key: String) {
    StoreFile("storeFile"), StorePassword("storePassword"), KeyAlias("keyAlias"), KeyPassword("keyPassword")
}

/**
 * The tool's Compose settings also have a `resources` section, which this stub leaves out.
 */
@SchemaDoc("Compose Multiplatform")
class ComposeSettings(
    @Shorthand @SchemaDoc("Whether the Compose compiler plug-in runs and the Compose libraries are in the catalog") val enabled: Boolean = false,
    @SchemaDoc("The version of the Compose libraries") val version: String? = null,
)
