/*
 * Reads the Amper project model during a sync, stores it in the sync session, and adds it to the
 * workspace storage as a single entity. `doRead` runs inside a read action: it finds the project
 * context, reports that step's diagnostics, then builds the model, wrapping each step in its own
 * tracing span. If no context is found, or an `IllegalStateException` occurs, the result is null
 * and `readModel` stops before touching the session or the storage. The top-level `toIJModel`
 * functions map the frontend model's modules, fragments, dependencies, settings and repositories
 * onto `AmperModel`, creating URLs through the given `VirtualFileUrlManager`.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperBundle
import com.intellij.amper.AmperProjectContextService
import com.intellij.amper.AmperProjectContextWithDiagnostics
import com.intellij.amper.project.entities.AmperModelEntity
import com.intellij.amper.project.entities.AmperModelEntitySource
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.util.progress.withProgressText
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.url.toVirtualFileUrl
import io.opentelemetry.api.trace.StatusCode
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.aomBuilder.readProjectModel
import org.jetbrains.amper.problems.reporting.NoopProblemReporter
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.AmperModel.Fragment.KotlinSettings.KotlinCompilerPlugin
import com.intellij.amper.project.entities.toIJModel
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import org.jetbrains.amper.frontend.AmperModule
import org.jetbrains.amper.frontend.AmperModuleFileSource
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.Fragment
import org.jetbrains.amper.frontend.FragmentDependencyType
import org.jetbrains.amper.frontend.FragmentLink
import org.jetbrains.amper.frontend.LocalModuleDependency
import org.jetbrains.amper.frontend.MavenDependency
import org.jetbrains.amper.frontend.Notation
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.RepositoriesModulePart
import org.jetbrains.amper.frontend.schema.AndroidSettings
import org.jetbrains.amper.frontend.schema.JvmSettings
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.amper.frontend.schema.Settings
import java.nio.file.Path
import java.util.concurrent.CancellationException

internal class AmperReadModelSyncContributor : AmperStagedSyncContributor {
    /**
     * The session model is set before conversion, so it holds the read model even if conversion
     * then throws.
     */
    override suspend fun readModel(context: AmperSyncContext) {
        val model = doRead(context) ?: return
        context.session.model = model
        doConvert(context.project, context.projectPath, context.storage, model)
    }

    /**
     * Returns null when no project context exists or when reading fails with an
     * `IllegalStateException`; other throwables propagate to the caller.
     */
    private suspend fun doRead(context: AmperSyncContext): Model? {
        val problemReporter = AmperSyncProblemReporter(context.progressReporter)
        // Run cancellable in the global model read action
        return withProgressText(AmperBundle.message("sync.model.progress.title")) {
            readAction {
                try {
                    // Cancellation is rethrown before the generic catch so it does not mark the
                    // span as failed. The `finally` block ends the span on every path, including
                    // success.
                    val projectContextWithDiagnostics: AmperProjectContextWithDiagnostics = run {
                        val span = context.session.tracer.spanBuilder("Amper Sync: Find project context").startSpan()
                        try {
                            span.makeCurrent().use {
                                AmperProjectContextService.getInstance(context.project).getContextWithDiagnostics()
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            span.setStatus(StatusCode.ERROR)
                            throw t
                        } finally {
                            span.end()
                        }
                    }
                    // Diagnostics are forwarded before the null check, so they are reported even
                    // when no context is found.
                    projectContextWithDiagnostics.diagnostics.forEach(problemReporter::reportMessage)
                    val projectContext = projectContextWithDiagnostics.context
                    if (projectContext == null) {
                        LOG.error("Cannot import this project as a standalone Amper project: no module file nor project file was found in the project directory or above.")
                        return@readAction null
                    }

                    run {
                        val span = context.session.tracer.spanBuilder("Amper Sync: Get model").startSpan()
                        try {
                            span.makeCurrent().use {
                                // Problems raised while building the model go to
                                // `NoopProblemReporter` and are dropped; only the context
                                // diagnostics above reach the progress reporter.
                                with(NoopProblemReporter) {
                                    readProjectModel(projectContext, emptyList())
                                }
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            span.setStatus(StatusCode.ERROR)
                            throw t
                        } finally {
                            span.end()
                        }
                    }
                } catch (e: IllegalStateException) {
                    // Exceptions that the platform logger marks for rethrowing propagate instead
                    // of being reported as a sync error.
                    if (Logger.shouldRethrow(e)) throw e
                    // A message-less exception is reported by its class name, e.g.
                    // "IllegalStateException".
                    val details = e.message ?: e::class.java.simpleName
                    context.progressReporter.reportException(e)
                    context.progressReporter.recordError(details, isException = true)
                    LOG.warn(e)
                    null
                }
            }
        }
    }

    /**
     * The whole model becomes one `AmperModelEntity`, whose entity source is keyed by the project
     * path's URL. This runs outside `doRead`'s try, so conversion errors propagate from
     * `readModel`.
     */
    private fun doConvert(project: Project, projectPath: Path, storage: MutableEntityStorage, model: Model) {
        val ijModel = model.toIJModel(project.workspaceModel.getVirtualFileUrlManager())

        val projectUrl = projectPath.toVirtualFileUrl(project.workspaceModel.getVirtualFileUrlManager())
        storage.addEntity(AmperModelEntity(
            model = ijModel,
            entitySource = AmperModelEntitySource(projectUrl)
        ))
    }

    companion object {
        private val LOG = logger<AmperReadModelSyncContributor>()
    }
}

/**
 * Plugin IDs written into the Kotlin settings by `enabledCompilerPlugins`.
 */
private const val KOTLIN_PARCELIZE_ID = "org.jetbrains.kotlin.parcelize"
private const val KOTLINX_SERIALIZATION_ID = "org.jetbrains.kotlinx.serialization"
/**
 * Fixed hot-reload version placed in every fragment's Compose settings, whatever the fragment's
 * own configuration.
 */
private const val COMPOSE_HOT_RELOAD_VERSION = "1.0.0"

/**
 * Modules are converted in the model's order, and all of them share the model's project root for
 * resolving generated directories.
 */
fun Model.toIJModel(vfuManager: VirtualFileUrlManager): AmperModel {
    val modules = modules.map { module ->
        toIJModel(module, projectRoot, vfuManager)
    }
    return AmperModel(modules)
}

private fun toIJModel(module: AmperModule, projectRoot: Path, vfuManager: VirtualFileUrlManager): AmperModel.Module {
    // The source URL is null when the module's source is not an `AmperModuleFileSource`.
    val source = (module.source as? AmperModuleFileSource)?.buildFile?.toVirtualFileUrl(vfuManager)
    val fragments = module.fragments.map { toIJModel(it, projectRoot, vfuManager) }
    // Only repository parts are carried over; any other module part type is dropped.
    val parts = module.parts
        .filterIsInstance<RepositoriesModulePart>()
        .map { it.toIJModel() }
    // A null `apply` list yields no templates.
    val templates = module.origin.apply.orEmpty().map {
        it.value.toVirtualFileUrl(vfuManager)
    }
    return AmperModel.Module(
        name = module.userReadableName,
        type = module.type.toIJModel(),
        sourceFileUrl = source,
        fragments = fragments,
        parts = parts,
        templates = templates,
    )
}

private fun toIJModel(fragment: Fragment, projectRoot: Path, vfuManager: VirtualFileUrlManager): AmperModel.Fragment {
    // Platforms are collected into a set, so duplicates collapse. The same set decides which
    // platform settings are included.
    val mappedPlatforms = fragment.platforms.map(Platform::toIJModel).toSet()
    // `sourcesUrls` always holds exactly one entry, the fragment's `src` directory.
    return AmperModel.Fragment(
        name = fragment.name,
        modifier = fragment.modifier,
        fragmentDependencies = fragment.fragmentDependencies.map(FragmentLink::toIJModel),
        externalDependencies = fragment.externalDependencies.map(Notation::toIJModel),
        settings = fragment.settings.toIJModel(mappedPlatforms),
        platforms = mappedPlatforms,
        isTest = fragment.isTest,
        sourcesUrls = listOf(fragment.src.toVirtualFileUrl(vfuManager)),
        resourcesUrl = fragment.resourcesPath.toVirtualFileUrl(vfuManager),
        generatedSourceRootUrls = fragment.generatedSrcRelativeDirs.resolvedInBuildDir(projectRoot, vfuManager),
        generatedResourceRootUrls = fragment.generatedResourcesRelativeDirs.resolvedInBuildDir(projectRoot, vfuManager),
        generatedClassesRootUrls = fragment.generatedClassesRelativeDirs.resolvedInBuildDir(projectRoot, vfuManager),
        moduleUrl = fragment.module.source.moduleDir.toVirtualFileUrl(vfuManager),
    )
}

/**
 * Each relative directory is placed under `build` in the project root, e.g. root `/p` and
 * `gen/kotlin` give `/p/build/gen/kotlin`. An absolute entry is returned as is, per
 * `Path.resolve`.
 */
private fun List<Path>.resolvedInBuildDir(projectRoot: Path, vfuManager: VirtualFileUrlManager): List<VirtualFileUrl> =
    map { projectRoot.resolve("build").resolve(it).toVirtualFileUrl(vfuManager) }

private fun FragmentLink.toIJModel(): AmperModel.Fragment.Link = AmperModel.Fragment.Link(
    isFriend = type == FragmentDependencyType.FRIEND,
    targetName = target.name,
    targetModuleName = target.module.userReadableName,
)

/**
 * `error` throws an `IllegalStateException`, which aborts conversion of the whole model.
 */
private fun Notation.toIJModel(): AmperModel.Fragment.Notation = when (this) {
    is LocalModuleDependency -> toIJModel()
    is MavenDependency -> toIJModel()
    is DefaultScopedNotation -> error("Unknown Notation type: ${this::class}")
}

private fun LocalModuleDependency.toIJModel(): AmperModel.Fragment.Notation = AmperModel.Fragment.Notation.ModuleDependency(
    targetName = module.userReadableName,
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
 * Kotlin and Compose settings are always present; Android and JVM settings are added only when the
 * fragment targets that platform, so a common-only fragment carries just those two entries.
 */
private fun Settings.toIJModel(platforms: Set<AmperModel.Fragment.Platform>): Set<AmperModel.Fragment.Settings> {
    val settings = mutableSetOf<AmperModel.Fragment.Settings>()
    if (AmperModel.Fragment.Platform.ANDROID in platforms) settings.add(android.toIJModel())
    if (AmperModel.Fragment.Platform.JVM in platforms) settings.add(jvm.toIJModel())
    settings.add(toKotlinSettingsIJModel())
    // Compose settings are added for every fragment, enabled or not, with the fixed hot-reload
    // version.
    settings.add(AmperModel.Fragment.ComposeSettings(compose.enabled, compose.version, AmperModel.Fragment.ComposeSettings.ComposeExperimentalSettings(
        AmperModel.Fragment.ComposeSettings.ComposeExperimentalSettings.ComposeExperimentalHotReloadSettings(COMPOSE_HOT_RELOAD_VERSION))))
    return settings
}

private fun AndroidSettings.toIJModel(): AmperModel.Fragment.AndroidSettings = AmperModel.Fragment.AndroidSettings(
    applicationId = applicationId,
    namespace = namespace,
    compileSdk = compileSdk.versionNumber,
    minSdk = minSdk.versionNumber,
    targetSdk = targetSdk.versionNumber,
    maxSdk = maxSdk?.versionNumber,
)

/**
 * The release number, e.g. 8 for `1.8`; null when no release is set.
 */
private fun JvmSettings.toIJModel(): AmperModel.Fragment.JvmSettings = AmperModel.Fragment.JvmSettings(
    targetVersion = release?.releaseNumber,
    mainClass = mainClass,
)

/**
 * A null `optIns` stays null, while null `freeCompilerArgs` become an empty list.
 */
private fun Settings.toKotlinSettingsIJModel() = AmperModel.Fragment.KotlinSettings(
    version = kotlin.version,
    languageVersion = kotlin.languageVersion.schemaValue,
    apiVersion = kotlin.apiVersion.schemaValue,
    suppressWarnings = kotlin.suppressWarnings,
    progressiveMode = kotlin.progressiveMode,
    optIns = kotlin.optIns?.map { it.value },
    enabledCompilerPlugins = enabledCompilerPlugins(),
    freeCompilerArgs = kotlin.freeCompilerArgs.orEmpty().map { it.value },
)

/**
 * Parcelize is checked from the Android settings whatever the fragment's platforms are, and it
 * comes before serialization in the list. Each additional annotation becomes its own
 * `additionalAnnotation` option, e.g. two annotations give two options.
 */
private fun Settings.enabledCompilerPlugins(): List<KotlinCompilerPlugin> = buildList {
    if (android.parcelize.enabled) {
        add(KotlinCompilerPlugin(
            KOTLIN_PARCELIZE_ID,
            options = android.parcelize.additionalAnnotations.map {
                KotlinCompilerPlugin.Option("additionalAnnotation", it.value)
            },
            type = KotlinCompilerPlugin.Type.Parcelize,
        ))
    }
    if (kotlin.serialization.enabled) {
        add(KotlinCompilerPlugin(
            KOTLINX_SERIALIZATION_ID,
            options = emptyList(),
            type = KotlinCompilerPlugin.Type.Serialization,
        ))
    }
}

/**
 * One-to-one mapping by constant name. Because `when` is used as an expression over the enum, a
 * new `ProductType` constant stops this from compiling until a branch is added.
 */
private fun ProductType.toIJModel(): AmperModel.Fragment.ProductType = when (this) {
    ProductType.LIB -> AmperModel.Fragment.ProductType.LIB
    ProductType.JVM_APP -> AmperModel.Fragment.ProductType.JVM_APP
    ProductType.JVM_LIB -> AmperModel.Fragment.ProductType.JVM_LIB
    ProductType.ANDROID_APP -> AmperModel.Fragment.ProductType.ANDROID_APP
    ProductType.IOS_APP -> AmperModel.Fragment.ProductType.IOS_APP
    ProductType.MACOS_APP -> AmperModel.Fragment.ProductType.MACOS_APP
    ProductType.LINUX_APP -> AmperModel.Fragment.ProductType.LINUX_APP
    ProductType.WINDOWS_APP -> AmperModel.Fragment.ProductType.WINDOWS_APP
    ProductType.WASM_JS_APP -> AmperModel.Fragment.ProductType.WASM_JS_APP
    ProductType.WASM_WASI_APP -> AmperModel.Fragment.ProductType.WASM_WASI_APP
    ProductType.JS_APP -> AmperModel.Fragment.ProductType.JS_APP
    ProductType.JVM_AMPER_PLUGIN -> AmperModel.Fragment.ProductType.JVM_AMPER_PLUGIN
}

private fun RepositoriesModulePart.toIJModel(): AmperModel.Module.Part.Repositories = AmperModel.Module.Part.Repositories(
    mavenRepositories = mavenRepositories.map(RepositoriesModulePart.Repository::toIJModel),
)

/**
 * Only the repository URL is carried into the IDE model.
 */
private fun RepositoriesModulePart.Repository.toIJModel(): AmperModel.Module.Part.Repositories.Maven = AmperModel.Module.Part.Repositories.Maven(
    url = url,
)
