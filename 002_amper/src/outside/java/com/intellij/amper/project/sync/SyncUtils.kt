package com.intellij.amper.project.sync

import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.deserializeAmperModulePlatforms
import com.intellij.java.library.MavenCoordinates
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.exModuleOptions
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil
import java.io.File
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.Fragment
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.isDescendantOf

internal val AmperModel.Module.moduleId: ModuleId
    get() = ModuleId(name)

/**
 * Fragment modules are named "<module>.<fragment>", for example "app.jvm".
 */
internal fun createModuleName(amperModule: AmperModel.Module, fragment: AmperModel.Fragment) = "${amperModule.name}.${fragment.name}"
internal fun createModuleId(amperModule: AmperModel.Module, fragment: AmperModel.Fragment) = ModuleId(createModuleName(amperModule, fragment))

internal fun createModuleName(fragment: Fragment) = "${fragment.module.userReadableName}.${fragment.name}"
internal fun createModuleId(fragment: Fragment) = ModuleId(createModuleName(fragment))

/**
 * Identical coordinates always map to the same project-level library id.
 */
internal val MavenCoordinates.libraryId: LibraryId
    get() = LibraryId(
        name = "Amper:$groupId:$artifactId:$version",
        tableId = LibraryTableId.ProjectLibraryTableId,
    )

internal val DefaultScopedNotation.dependencyScope: DependencyScope
    get() = when {
        // Both flags give COMPILE, compile alone (compile-only) PROVIDED, runtime alone RUNTIME.
        // With neither flag set it falls back to PROVIDED.
        compile && runtime -> DependencyScope.COMPILE
        runtime -> DependencyScope.RUNTIME
        else -> DependencyScope.PROVIDED
    }

internal fun AmperModel.Fragment.Link.findTarget(module: AmperModel.Module): AmperModel.Fragment? {
    // Returns the first fragment with a matching name, or null when the target is not in this
    // module.
    return module.fragments.find { it.name == targetName }
}

internal fun AmperModel.Fragment.Notation.ModuleDependency.findTarget(model: AmperModel): AmperModel.Module? {
    return model.modules.find { it.name == targetName }
}

/**
 * Check if the module will be built for the concrete [platform] only.
 */
internal fun ModuleEntity.isForSinglePlatform(platform: AmperModel.Fragment.Platform): Boolean {
    return isForSinglePlatform(platform.name)
}

/**
 * Check if the module will be built for the platform named [platform] only.
 */
internal fun ModuleEntity.isForSinglePlatform(platform: String): Boolean {
    // singleOrNull yields null for zero or several platforms, so a multiplatform module, or one
    // with no stored platforms, is never single-platform.
    val modulePlatformState = amperPlatforms().singleOrNull()
    return modulePlatformState?.name == platform
}

/**
 * Returns a set of [AmperModel.Fragment.Platform] from the external system module options
 * if present.
 *
 * @return A set of platforms associated with the module, or an empty set if no platforms are defined.
 */
internal fun ModuleEntity.amperPlatforms(): Set<AmperModel.Fragment.Platform> {
    return exModuleOptions?.externalSystemModuleType?.deserializeAmperModulePlatforms().orEmpty()
}

/**
 * List all [AmperModel.Fragment]s in the same module that [this] [AmperModel.Fragment] refines.
 * Friend dependencies ([AmperModel.Fragment.Link.isFriend]) are not included.
 */
internal fun AmperModel.Fragment.findFragmentRefinesIn(module: AmperModel.Module): List<AmperModel.Fragment> =
    fragmentDependencies
        .filter { !it.isFriend }
        .mapNotNull {
            it.findTarget(module)
        }

/**
 * valueOf throws IllegalArgumentException when name matches no Platform constant.
 */
internal val AmperModel.Fragment.Platform.amperPlatform: Platform
    get() = Platform.valueOf(name)

internal val AmperModel.Fragment.amperPlatforms: List<Platform>
    get() = platforms.map { it.amperPlatform }

internal val AmperModel.Fragment.amperPlatformLeaves: List<Platform>
    get() = amperPlatforms.flatMap { it.leaves }

internal fun AmperModel.Fragment.getSingleAmperPlatform(): Platform? {
    return platforms.singleOrNull()?.let { Platform.valueOf(it.name) }
}

/**
 * Check if the [other] platform is this [Platform] or one of its descendants
 */
internal fun Platform.isInFamily(other: AmperModel.Fragment.Platform): Boolean {
    // The equality check makes a platform count as part of its own family.
    return other.amperPlatform.isDescendantOf(this) || other.amperPlatform == this
}

internal val AmperModel.Fragment.srcFile
    get() = sourcesUrl.let { VirtualFileUrlManagerUtil.toPath(it) }.toFile()

internal val AmperModel.Module.srcFile: File?
    get() = sourceFileUrl?.let { VirtualFileUrlManagerUtil.toPath(it) }?.toFile()

/**
 * Splits at the last dot, like createModuleName, so dotted module names stay whole:
 * "app.core.jvmTest" gives ("app.core", "jvmTest"). Without a dot the fragment name is empty.
 */
fun extractModuleNameAndFragmentName(str: String): Pair<String, String> {
    return if (str.contains(".")) {
        val moduleName = str.substringBeforeLast(".")
        val fragmentName = str.substringAfterLast(".")
        moduleName to fragmentName
    } else {
        str to ""
    }
}
