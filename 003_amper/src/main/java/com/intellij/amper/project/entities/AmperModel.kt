/*
 * An immutable tree of modules describes an Amper project. Each module holds its fragments, extra
 * parts such as Maven repositories, and template file URLs. Fragments connect to each other by
 * name through Link values and to outside code through Notation values. Each fragment also carries
 * typed settings, the set of platforms it targets, and VirtualFileUrl roots for its sources,
 * resources and generated output. The nested data classes compare by value, so two models built
 * from the same input are equal.
 */
package com.intellij.amper.project.entities

import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Intermediate representation of the Amper model: a list of modules together with their
 * fragments, dependencies and settings.
 */
data class AmperModel(
    val modules: List<Module>
) {
    /**
     * The type is a Fragment.ProductType and applies to the whole module. The sourceFileUrl is
     * nullable, while every fragment's moduleUrl is not.
     */
    data class Module(
        val name: String,
        val type: Fragment.ProductType,
        val sourceFileUrl: VirtualFileUrl?,
        val fragments: List<Fragment>,
        val parts: List<Part>,
        val templates: List<VirtualFileUrl>,
    ) {
        /**
         * Because Part is sealed, its subclasses must be declared in this package and module. Code
         * that uses when over Part handles Repositories as the variant shown here.
         */
        sealed class Part {
            data class Repositories(val mavenRepositories: List<Maven>) : Part() {
                data class Maven(val url: String)
            }
        }
    }

    /**
     * Fragment dependencies are named Link references, not object references, so each one must be
     * resolved against the names in modules and fragments. The resourcesUrl is a single required
     * root, while sources and generated roots are lists that may be empty.
     */
    data class Fragment(
        val name: String,
        val modifier: String,
        val fragmentDependencies: List<Link>,
        val externalDependencies: List<Notation>,
        val settings: Set<Settings>,
        val platforms: Set<Platform>,
        val isTest: Boolean,
        val sourcesUrls: List<VirtualFileUrl>,
        val resourcesUrl: VirtualFileUrl,
        val generatedSourceRootUrls: List<VirtualFileUrl>,
        val generatedResourceRootUrls: List<VirtualFileUrl>,
        val generatedClassesRootUrls: List<VirtualFileUrl>,
        val moduleUrl: VirtualFileUrl,
    ) {
        /**
         * A when over Settings is exhaustive only when it covers every implementation in this
         * package, such as Kotlin, Compose, JVM and Android settings.
         */
        sealed interface Settings
        /**
         * Most fields are var, and data class equality and hashCode read them. Changing one after
         * the instance is placed in a fragment's settings set changes its hash, and that set's
         * lookups depend on it staying the same. A null optIns is distinct from an empty list.
         */
        data class KotlinSettings(
            val version: String,
            val languageVersion: String?,
            var apiVersion: String?,
            var suppressWarnings: Boolean,
            var progressiveMode: Boolean,
            var optIns: List<String>?,
            var enabledCompilerPlugins: List<KotlinCompilerPlugin>,
            var freeCompilerArgs: List<String>,
        ) : Settings {
            /**
             * Each plugin has an id, name and value option pairs, and a Type that says which known
             * plugin it is.
             */
            data class KotlinCompilerPlugin(
                val id: String,
                val options: List<Option>,
                val type: Type,
            ) {
                data class Option(val name: String, val value: String)

                enum class Type {
                    AllOpen,
                    Compose,
                    Lombok,
                    NoArg,
                    Parcelize,
                    Serialization,
                }
            }
        }
        data class ComposeSettings(
            val enabled: Boolean,
            val version: String?,
            val experimental: ComposeExperimentalSettings,
        ) : Settings {
            data class ComposeExperimentalSettings(
                val hotReload: ComposeExperimentalHotReloadSettings,
            ) {
                data class ComposeExperimentalHotReloadSettings(
                    val version: String,
                )
            }
        }
        data class JvmSettings(
            val targetVersion: Int?,
            val mainClass: String?,
        ) : Settings
        /**
         * Of the SDK levels, only maxSdk is optional and may be null.
         */
        data class AndroidSettings(
            val applicationId: String,
            val namespace: String,
            val compileSdk: Int,
            val minSdk: Int,
            val targetSdk: Int,
            val maxSdk: Int?,
        ) : Settings

        /**
         * Each subtype overrides the three flags as constructor properties, so the flags take part
         * in equality and copy.
         */
        sealed class Notation {
            abstract val compile: Boolean
            abstract val runtime: Boolean
            abstract val exported: Boolean
            data class ModuleDependency(
                val targetName: String,
                override val compile: Boolean,
                override val runtime: Boolean,
                override val exported: Boolean,
            ) : Notation()

            data class MavenDependency(
                val coordinates: String,
                override val compile: Boolean,
                override val runtime: Boolean,
                override val exported: Boolean,
            ) : Notation()
        }

        data class Link(
            val isFriend: Boolean,
            val targetName: String,
            val targetModuleName: String,
        )

        /**
         * The parent links form a tree rooted at COMMON, the only entry with no parent. For
         * example, IOS_ARM64 leads to IOS, then APPLE, then NATIVE, then COMMON. The isLeaf flag
         * marks concrete targets, while groups such as WEB or APPLE keep the default false. Each
         * parent is declared above its children, because an enum entry cannot be passed as an
         * argument before it is initialized.
         */
        enum class Platform(val parent: Platform? = null, val isLeaf: Boolean = false) {
            COMMON,
            JVM(COMMON, isLeaf = true),
            ANDROID(COMMON, isLeaf = true),
            WEB(COMMON),
            JS(WEB, isLeaf = true),
            WASM_JS(WEB, isLeaf = true),
            WASM_WASI(COMMON, isLeaf = true),
            NATIVE(COMMON),
            LINUX(NATIVE),
            LINUX_X64(LINUX, isLeaf = true),
            LINUX_ARM64(LINUX, isLeaf = true),
            APPLE(NATIVE),
            TVOS(APPLE),
            TVOS_ARM64(TVOS, isLeaf = true),
            TVOS_X64(TVOS, isLeaf = true),
            TVOS_SIMULATOR_ARM64(TVOS, isLeaf = true),
            MACOS(APPLE),
            MACOS_X64(MACOS, isLeaf = true),
            MACOS_ARM64(MACOS, isLeaf = true),
            IOS(APPLE),
            IOS_ARM64(IOS, isLeaf = true),
            IOS_SIMULATOR_ARM64(IOS, isLeaf = true),
            IOS_X64(IOS, isLeaf = true),
            WATCHOS(APPLE),
            WATCHOS_ARM64(WATCHOS, isLeaf = true),
            WATCHOS_ARM32(WATCHOS, isLeaf = true),
            WATCHOS_DEVICE_ARM64(WATCHOS, isLeaf = true),
            WATCHOS_SIMULATOR_ARM64(WATCHOS, isLeaf = true),
            MINGW(NATIVE),
            MINGW_X64(MINGW, isLeaf = true),
            ANDROID_NATIVE(NATIVE),
            ANDROID_NATIVE_ARM32(ANDROID_NATIVE, isLeaf = true),
            ANDROID_NATIVE_ARM64(ANDROID_NATIVE, isLeaf = true),
            ANDROID_NATIVE_X64(ANDROID_NATIVE, isLeaf = true),
            ANDROID_NATIVE_X86(ANDROID_NATIVE, isLeaf = true),
        }

        enum class ProductType {
            LIB,
            JVM_APP,
            JVM_LIB,
            ANDROID_APP,
            IOS_APP,
            MACOS_APP,
            LINUX_APP,
            WINDOWS_APP,
            WASM_JS_APP,
            WASM_WASI_APP,
            JS_APP,
            JVM_AMPER_PLUGIN,
        }
    }
}
