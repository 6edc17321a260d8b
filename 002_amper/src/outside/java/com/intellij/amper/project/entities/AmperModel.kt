/*
 * Describes an Amper project as plain data: a list of modules, each holding fragments that carry
 * their dependencies, settings, target platforms and source, resource and generated root URLs.
 * Fragments refer to other fragments and modules by name rather than by object reference, so any
 * consumer has to resolve those names against the module list. Platform forms a tree through
 * parent links. KotlinSettings is the one type here with reassignable properties.
 */
package com.intellij.amper.project.entities

import com.intellij.amper.project.sync.KotlinCompilerPlugin
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Entry point class of Amper model definition.
 */
data class AmperModel(
    val modules: List<Module>,
) {
    /**
     * The module's product type reuses the enum nested in Fragment. sourceFileUrl is nullable, so
     * code reading a module must handle one with no backing file URL.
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
         * Because Part is sealed, its subtypes are fixed at compile time, and a when over a Part
         * can be exhaustive without an else branch.
         */
        sealed class Part {
            data class Repositories(
                val mavenRepositories: List<Maven>,
            ) : Part() {
                /**
                 * The repository address is kept as a raw String, not a VirtualFileUrl, so nothing
                 * here checks its form.
                 */
                data class Maven(
                    val url: String,
                )
            }
        }
    }

    /**
     * sourcesUrl and resourcesUrl are always required, while moduleUrl may be null. Platforms and
     * settings are Sets, so entries that compare equal are stored once.
     */
    data class Fragment(
        val name: String,
        val fragmentDependencies: List<Link>,
        val externalDependencies: List<Notation>,
        val settings: Set<Settings>,
        val platforms: Set<Platform>,
        val isTest: Boolean,
        val sourcesUrl: VirtualFileUrl,
        val resourcesUrl: VirtualFileUrl,
        val generatedSourceRootUrls: List<VirtualFileUrl>,
        val generatedResourceRootUrls: List<VirtualFileUrl>,
        val generatedClassesRootUrls: List<VirtualFileUrl>,
        val moduleUrl: VirtualFileUrl?,
    ) {
        /**
         * Names the target fragment together with its module name, so resolving it needs both
         * values.
         */
        data class Link(
            val isFriend: Boolean,
            val targetName: String,
            val targetModuleName: String,
        )

        /**
         * compile, runtime and exported are independent flags that each subtype must supply, so
         * any combination can be expressed.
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

        // Sorted root to leaves, parent to child order
        enum class Platform(val parent: Platform?, val isLeaf: Boolean) {
            /**
             * Each constant's parent is declared above it, so the reference is already initialised
             * when the child is built. Walking parent from IOS_ARM64 gives IOS, APPLE, NATIVE,
             * COMMON and then null. isLeaf is stored, not derived from whether another constant
             * names this one as its parent.
             */
            COMMON(parent = null, isLeaf = false),
            JS(parent = COMMON, isLeaf = true),
            JVM(parent = COMMON, isLeaf = true),
            WASM(parent = COMMON, isLeaf = true),
            ANDROID(parent = COMMON, isLeaf = true),
            NATIVE(parent = COMMON, isLeaf = false),
            LINUX(parent = NATIVE, isLeaf = false),
            LINUX_X64(parent = LINUX, isLeaf = true),
            LINUX_ARM64(parent = LINUX, isLeaf = true),
            APPLE(parent = NATIVE, isLeaf = false),
            TVOS(parent = APPLE, isLeaf = false),
            TVOS_ARM64(parent = TVOS, isLeaf = true),
            TVOS_X64(parent = TVOS, isLeaf = true),
            TVOS_SIMULATOR_ARM64(parent = TVOS, isLeaf = true),
            MACOS(parent = APPLE, isLeaf = false),
            MACOS_X64(parent = MACOS, isLeaf = true),
            MACOS_ARM64(parent = MACOS, isLeaf = true),
            IOS(parent = APPLE, isLeaf = false),
            IOS_ARM64(parent = IOS, isLeaf = true),
            IOS_SIMULATOR_ARM64(parent = IOS, isLeaf = true),
            IOS_X64(parent = IOS, isLeaf = true),
            WATCHOS(parent = APPLE, isLeaf = false),
            WATCHOS_ARM64(parent = WATCHOS, isLeaf = true),
            WATCHOS_ARM32(parent = WATCHOS, isLeaf = true),
            WATCHOS_DEVICE_ARM64(parent = WATCHOS, isLeaf = true),
            WATCHOS_SIMULATOR_ARM64(parent = WATCHOS, isLeaf = true),
            MINGW(parent = NATIVE, isLeaf = false),
            MINGW_X64(parent = MINGW, isLeaf = true),
            ANDROID_NATIVE(parent = NATIVE, isLeaf = false),
            ANDROID_NATIVE_ARM32(parent = ANDROID_NATIVE, isLeaf = true),
            ANDROID_NATIVE_ARM64(parent = ANDROID_NATIVE, isLeaf = true),
            ANDROID_NATIVE_X64(parent = ANDROID_NATIVE, isLeaf = true),
            ANDROID_NATIVE_X86(parent = ANDROID_NATIVE, isLeaf = true),
        }

        enum class ProductType {
            LIB,
            LEGACY_APP,
            JVM_APP,
            ANDROID_APP,
            IOS_APP,
            MACOS_APP,
            LINUX_APP,
            WINDOWS_APP,
        }

        sealed interface Settings

        data class AndroidSettings(
            val namespace: String,
            val compileSdk: Int,
            val minSdk: Int,
        ) : Settings

        /**
         * Both values may be null.
         */
        data class JvmSettings(
            val targetVersion: String?,
            val mainClass: String?,
        ) : Settings

        /**
         * Unlike languageVersion, the remaining properties can be reassigned. Because this is a
         * data class, equals and hashCode follow their current values. optIns may be null, which
         * is a different value from an empty list.
         */
        data class KotlinSettings(
            val languageVersion: String,
            var apiVersion: String,
            var suppressWarnings: Boolean,
            var progressiveMode: Boolean,
            var optIns: List<String>?,
            var enabledCompilerPlugins: List<KotlinCompilerPlugin>,
        ) : Settings
    }
}
