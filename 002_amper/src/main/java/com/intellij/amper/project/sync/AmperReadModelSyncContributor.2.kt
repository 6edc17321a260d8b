package com.intellij.amper.project.sync

import com.intellij.amper.project.entities.AmperModel
import com.intellij.platform.workspace.storage.impl.url.toVirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import java.nio.file.Path
import org.jetbrains.amper.frontend.AmperModule
import org.jetbrains.amper.frontend.AmperModuleFileSource
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.Fragment
import org.jetbrains.amper.frontend.FragmentDependencyType
import org.jetbrains.amper.frontend.FragmentLink
import org.jetbrains.amper.frontend.LocalModuleDependency
import org.jetbrains.amper.frontend.MavenDependency
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.Notation
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.RepositoriesModulePart
import org.jetbrains.amper.frontend.schema.AndroidSettings
import org.jetbrains.amper.frontend.schema.JvmSettings
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.amper.frontend.schema.Settings

/**
 * Converts the whole frontend model into the workspace form; modules keep the order of
 * model.modules, and all of them share one projectRoot for resolving generated directories.
 */
private fun toIJModel(model: Model, vfuManager: VirtualFileUrlManager): AmperModel {
    val modules = model.modules.map { module ->
        toIJModel(module, model.projectRoot, vfuManager)
    }
    return AmperModel(modules)
}

private fun toIJModel(module: AmperModule, projectRoot: Path, vfuManager: VirtualFileUrlManager): AmperModel.Module {
    // Stays null unless the module was read from a build file; other source kinds give the module
    // no source URL.
    val source = (module.source as? AmperModuleFileSource)?.buildFile?.toVirtualFileUrl(vfuManager)
    val fragments = module.fragments.map { toIJModel(it, projectRoot, vfuManager) }
    // Only repository parts are carried over; every other part type is dropped here.
    val parts = module.parts
        .filterIsInstance<RepositoriesModulePart>()
        .map(::toIJModel)
    // Templates from origin.apply; a null list yields no templates rather than failing.
    val templates = module.origin.apply.orEmpty().map {
        it.value.toVirtualFileUrl(vfuManager)
    }
    return AmperModel.Module(
        id = module.userReadableName,
        type = module.type.toIJModel(),
        source = source,
        fragments = fragments,
        parts = parts,
        templates = templates,
    )
}

private fun toIJModel(fragment: Fragment, projectRoot: Path, vfuManager: VirtualFileUrlManager): AmperModel.Fragment {
    // Mapped once and reused, so the settings filter and the stored platforms always agree; toSet
    // collapses duplicates.
    val mappedPlatforms = fragment.platforms.map(Platform::toIJModel).toSet()
    return AmperModel.Fragment(
        name = fragment.name,
        fragmentLinks = fragment.fragmentDependencies.map(FragmentLink::toIJModel),
        notations = fragment.externalDependencies.map(Notation::toIJModel),
        variantsToSettings = fragment.settings.toIJModel(mappedPlatforms),
        platforms = mappedPlatforms,
        isTest = fragment.isTest,
        src = fragment.src.toVirtualFileUrl(vfuManager),
        resourcesPath = fragment.resourcesPath.toVirtualFileUrl(vfuManager),
        generatedSrc = fragment.generatedSrcRelativeDirs.resolvedInBuildDir(projectRoot, vfuManager),
        generatedResources = fragment.generatedResourcesRelativeDirs.resolvedInBuildDir(projectRoot, vfuManager),
        generatedClasses = fragment.generatedClassesRelativeDirs.resolvedInBuildDir(projectRoot, vfuManager),
        nioModuleRoot = fragment.module.source.moduleDir?.toVirtualFileUrl(vfuManager),
    )
}

/**
 * Generated dirs resolve against the project-level build directory, not the module's: projectRoot
 * /p with "gen/kotlin" gives /p/build/gen/kotlin. An absolute entry is returned unchanged by
 * Path.resolve.
 */
private fun List<Path>.resolvedInBuildDir(projectRoot: Path, vfuManager: VirtualFileUrlManager): List<VirtualFileUrl> =
    map { projectRoot.resolve("build").resolve(it).toVirtualFileUrl(vfuManager) }

/**
 * Links refer to fragment and module by name only, so names must be unique for the target to be
 * found again; every type other than FRIEND maps to isFriend = false.
 */
private fun FragmentLink.toIJModel(): AmperModel.Fragment.Link = AmperModel.Fragment.Link(
    isFriend = type == FragmentDependencyType.FRIEND,
    targetFragment = target.name,
    targetModule = target.module.userReadableName,
)

/**
 * The branches are checked in order; any notation reaching the last branch throws
 * IllegalStateException and aborts the whole conversion.
 */
private fun Notation.toIJModel(): AmperModel.Fragment.Notation = when (this) {
    is LocalModuleDependency -> toIJModel()
    is MavenDependency -> toIJModel()
    is DefaultScopedNotation -> error("Unknown Notation type: ${this::class}")
}

private fun LocalModuleDependency.toIJModel(): AmperModel.Fragment.Notation = AmperModel.Fragment.Notation.ModuleDependency(
    target = module.userReadableName,
    compile = compile,
    runtime = runtime,
    exported = exported,
)

private fun MavenDependency.toIJModel(): AmperModel.Fragment.Notation = AmperModel.Fragment.Notation.MavenDependency(
    coordinates = coordinates,
    compile = compile,
    runtime = runtime,
    exported = exported,
)

/**
 * Kotlin settings are always present; Android and JVM settings are added only when the fragment
 * targets that platform, so a common-only fragment carries just the Kotlin entry.
 */
private fun Settings.toIJModel(platforms: Set<AmperModel.Fragment.Platform>): Set<AmperModel.Fragment.Settings> {
    val settings = mutableSetOf<AmperModel.Fragment.Settings>()
    if (AmperModel.Fragment.Platform.ANDROID in platforms) settings.add(android.toIJModel())
    if (AmperModel.Fragment.Platform.JVM in platforms) settings.add(jvm.toIJModel())
    settings.add(toKotlinSettingsIJModel())
    return settings
}

private fun AndroidSettings.toIJModel(): AmperModel.Fragment.AndroidSettings = AmperModel.Fragment.AndroidSettings(
    namespace = namespace,
    compileSdk = compileSdk.versionNumber,
    minSdk = minSdk.versionNumber,
)

/**
 * Prefers the legacy notation and falls back to the schema value; target is null when no release
 * is set.
 */
private fun JvmSettings.toIJModel(): AmperModel.Fragment.JvmSettings = AmperModel.Fragment.JvmSettings(
    target = release?.legacyNotation ?: release?.schemaValue,
    jvmMainClass = mainClass,
)

private fun Settings.toKotlinSettingsIJModel() = AmperModel.Fragment.KotlinSettings(
    languageVersion = kotlin.languageVersion.schemaValue,
    apiVersion = kotlin.apiVersion.schemaValue,
    allWarningsAsErrors = kotlin.suppressWarnings,
    progressiveMode = kotlin.progressiveMode,
    optIns = kotlin.optIns?.map { it.value },
    kotlinPlugin = enabledCompilerPlugins(),
)

/**
 * Only enabled plugins are listed, parcelize before serialization; an empty list means no compiler
 * plugins.
 */
private fun Settings.enabledCompilerPlugins(): List<KotlinCompilerPlugin> = buildList {
    if (android.parcelize.enabled) {
        add(KotlinCompilerPlugin(
            KotlinCompilerPlugin.KOTLIN_PARCELIZE_ID,
            options = android.parcelize.additionalAnnotations.map {
                // Each extra annotation becomes its own option under the same key, so the key
                // repeats once per annotation.
                KotlinCompilerPlugin.Option("additionalAnnotation", it.value)
            },
        ))
    }
    if (kotlin.serialization.enabled) {
        add(KotlinCompilerPlugin(
            KotlinCompilerPlugin.KOTLINX_SERIALIZATION_ID,
            options = emptyList(),
        ))
    }
}

/**
 * Exhaustive without else: a new frontend platform stops compilation until it is mapped here.
 */
private fun Platform.toIJModel(): AmperModel.Fragment.Platform = when (this) {
    Platform.COMMON -> AmperModel.Fragment.Platform.COMMON
    Platform.JS -> AmperModel.Fragment.Platform.JS
    Platform.JVM -> AmperModel.Fragment.Platform.JVM
    Platform.WASM -> AmperModel.Fragment.Platform.WASM
    Platform.ANDROID -> AmperModel.Fragment.Platform.ANDROID
    Platform.NATIVE -> AmperModel.Fragment.Platform.NATIVE
    Platform.LINUX -> AmperModel.Fragment.Platform.LINUX
    Platform.LINUX_X64 -> AmperModel.Fragment.Platform.LINUX_X64
    Platform.LINUX_ARM64 -> AmperModel.Fragment.Platform.LINUX_ARM64
    Platform.APPLE -> AmperModel.Fragment.Platform.APPLE
    Platform.TVOS -> AmperModel.Fragment.Platform.TVOS
    Platform.TVOS_ARM64 -> AmperModel.Fragment.Platform.TVOS_ARM64
    Platform.TVOS_X64 -> AmperModel.Fragment.Platform.TVOS_X64
    Platform.TVOS_SIMULATOR_ARM64 -> AmperModel.Fragment.Platform.TVOS_SIMULATOR_ARM64
    Platform.MACOS -> AmperModel.Fragment.Platform.MACOS
    Platform.MACOS_X64 -> AmperModel.Fragment.Platform.MACOS_X64
    Platform.MACOS_ARM64 -> AmperModel.Fragment.Platform.MACOS_ARM64
    Platform.IOS -> AmperModel.Fragment.Platform.IOS
    Platform.IOS_ARM64 -> AmperModel.Fragment.Platform.IOS_ARM64
    Platform.IOS_SIMULATOR_ARM64 -> AmperModel.Fragment.Platform.IOS_SIMULATOR_ARM64
    Platform.IOS_X64 -> AmperModel.Fragment.Platform.IOS_X64
    Platform.WATCHOS -> AmperModel.Fragment.Platform.WATCHOS
    Platform.WATCHOS_ARM64 -> AmperModel.Fragment.Platform.WATCHOS_ARM64
    Platform.WATCHOS_ARM32 -> AmperModel.Fragment.Platform.WATCHOS_ARM32
    Platform.WATCHOS_DEVICE_ARM64 -> AmperModel.Fragment.Platform.WATCHOS_DEVICE_ARM64
    Platform.WATCHOS_SIMULATOR_ARM64 -> AmperModel.Fragment.Platform.WATCHOS_SIMULATOR_ARM64
    Platform.MINGW -> AmperModel.Fragment.Platform.MINGW
    Platform.MINGW_X64 -> AmperModel.Fragment.Platform.MINGW_X64
    Platform.ANDROID_NATIVE -> AmperModel.Fragment.Platform.ANDROID_NATIVE
    Platform.ANDROID_NATIVE_ARM32 -> AmperModel.Fragment.Platform.ANDROID_NATIVE_ARM32
    Platform.ANDROID_NATIVE_ARM64 -> AmperModel.Fragment.Platform.ANDROID_NATIVE_ARM64
    Platform.ANDROID_NATIVE_X64 -> AmperModel.Fragment.Platform.ANDROID_NATIVE_X64
    Platform.ANDROID_NATIVE_X86 -> AmperModel.Fragment.Platform.ANDROID_NATIVE_X86
}

/**
 * Exhaustive without else, so an added product type must be mapped before this compiles.
 */
private fun ProductType.toIJModel(): AmperModel.Fragment.ProductType = when (this) {
    ProductType.LIB -> AmperModel.Fragment.ProductType.LIB
    ProductType.LEGACY_APP -> AmperModel.Fragment.ProductType.LEGACY_APP
    ProductType.JVM_APP -> AmperModel.Fragment.ProductType.JVM_APP
    ProductType.ANDROID_APP -> AmperModel.Fragment.ProductType.ANDROID_APP
    ProductType.IOS_APP -> AmperModel.Fragment.ProductType.IOS_APP
    ProductType.MACOS_APP -> AmperModel.Fragment.ProductType.MACOS_APP
    ProductType.LINUX_APP -> AmperModel.Fragment.ProductType.LINUX_APP
    ProductType.WINDOWS_APP -> AmperModel.Fragment.ProductType.WINDOWS_APP
}

private fun RepositoriesModulePart.toIJModel(): AmperModel.Module.Part.Repositories = AmperModel.Module.Part.Repositories(
    repositories = mavenRepositories.map(RepositoriesModulePart.Repository::toIJModel),
)

private fun RepositoriesModulePart.Repository.toIJModel(): AmperModel.Module.Part.Repositories.Maven = AmperModel.Module.Part.Repositories.Maven(
    url = url,
)
