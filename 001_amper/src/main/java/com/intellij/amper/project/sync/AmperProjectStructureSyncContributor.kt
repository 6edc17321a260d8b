/*
 * Converts an Amper project model into workspace model entities during sync. For each Amper module
 * that has a source file, it first adds one Java module entity per fragment, with dependencies,
 * content and source roots, compiler output, language level and libraries for generated classes.
 * It then adds an aggregate empty module that depends on all of those fragment modules. A root
 * module that excludes the project's build directory is added last. Fragments are handled in
 * declaration order, and their entities are kept in a linked map so a test fragment can copy the
 * module dependencies of an already-added main fragment it is a friend of.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.entities.AmperFragmentEntity
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.amperFragment
import com.intellij.amper.project.entities.AmperModuleEntitySource
import com.intellij.amper.project.entities.AmperRootModuleEntitySource
import com.intellij.amper.project.entities.jvm
import com.intellij.amper.resolveAmperTaskOutput
import com.intellij.java.workspace.entities.JavaModuleSettingsEntity
import com.intellij.java.workspace.entities.javaSettings
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity
import com.intellij.platform.workspace.jps.entities.ExternalSystemModuleOptionsEntity
import com.intellij.platform.workspace.jps.entities.InheritedSdkDependency
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryRoot
import com.intellij.platform.workspace.jps.entities.LibraryRootTypeId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.exModuleOptions
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.url.toVirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.pom.java.LanguageLevel
import com.intellij.util.PathUtil
import com.intellij.workspaceModel.ide.toPath
import com.intellij.workspaceModel.ide.java.languageLevel
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_MODULE_ENTITY_TYPE_ID
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_TEST_RESOURCE_ROOT_ENTITY_TYPE_ID
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_TEST_ROOT_ENTITY_TYPE_ID

import java.nio.file.Path
import kotlin.io.path.pathString

/**
 * Adds entities only in the project-structure stage, writing them into the context's mutable
 * storage.
 */
internal class AmperProjectStructureSyncContributor : AmperStagedSyncContributor {
    override suspend fun projectStructure(context: AmperSyncContext) {
        // With no model in the context, nothing is added, not even the root module.
        val model = context.model ?: return
        convertModel(context, model)
    }

    private fun convertModel(context: AmperSyncContext, model: AmperModel) {
        val virtualFileUrlManager = context.project.workspaceModel.getVirtualFileUrlManager()
        for (module in model.modules) {
            // A module without a source file URL, or whose file URL has no parent, is skipped
            // whole, so none of its fragments get modules either.
            val moduleFileUrl = module.sourceFileUrl ?: continue
            // Every entity created for this Amper module, including the fragment modules and their
            // roots, uses this entity source keyed by the module file URL.
            val entitySource = AmperModuleEntitySource(moduleFileUrl)
            val moduleDir = moduleFileUrl.parent ?: continue
            // Insertion order matters: this map is passed into addFragmentModule, so a fragment
            // can only see fragments processed before it, and the aggregate module lists its
            // dependencies in the same order.
            val fragmentEntities = linkedMapOf<AmperModel.Fragment, ModuleEntity>()
            module.fragments.forEach { fragment ->
                val fragmentModuleEntity = addFragmentModule(
                    context.storage,
                    entitySource,
                    model,
                    module,
                    fragment,
                    virtualFileUrlManager,
                    context.projectPath,
                    fragmentModuleEntities = fragmentEntities
                )
                // Stores the entity returned by storage.addEntity, so later fragments read the
                // dependencies as they were added.
                fragmentEntities[fragment] = fragmentModuleEntity
            }
            // The aggregate module depends on every fragment module, with TEST scope for test
            // fragments and COMPILE otherwise, none exported.
            val moduleDependencies = fragmentEntities.keys.map { fragment -> createFragmentDependency(module, fragment) }
            // Unlike the fragment modules, this one is named plainly after the Amper module and
            // has the empty module type.
            val moduleEntity = ModuleEntity(module.name, moduleDependencies, entitySource) {
                type = ModuleTypeId("EMPTY_MODULE")
            }

            addContentRoot(moduleEntity, moduleFileUrl, emptyList())
            // Both the module file and a plugin.yaml beside it become content roots; the
            // plugin.yaml root is added whether or not that file exists.
            addContentRoot(moduleEntity, moduleDir.append("plugin.yaml"), emptyList())
            context.storage.addEntity(moduleEntity)
        }
        // Runs once after the loop, even when the model has no modules.
        addRootModule(context.storage, context.projectPath, virtualFileUrlManager)
    }

    private fun addRootModule(storage: MutableEntityStorage, projectPath: Path, virtualFileUrlManager: VirtualFileUrlManager) {
        // used to provide exclude to build folder
        val rootUrl = projectPath.toVirtualFileUrl(virtualFileUrlManager)
        // For a project at /work/demo this yields "demo", so the module is named "demo (root)".
        val rootModuleName = projectPath.fileName.toString()
        val rootModuleEntity = ModuleEntity(
            "$rootModuleName (root)",
            emptyList(),
            AmperRootModuleEntitySource(rootUrl)
        ) {
            type = ModuleTypeId("EMPTY_MODULE")
        }
        // Excludes <projectPath>/build, for example /work/demo/build, and shares the root module's
        // entity source.
        val excludeRootUrl = ExcludeUrlEntity(
            virtualFileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(projectPath.resolve("build").toString())),
            rootModuleEntity.entitySource
        )
        addContentRoot(rootModuleEntity, rootUrl, listOf(excludeRootUrl))
        storage.addEntity(rootModuleEntity)
    }

    /**
     * A [com.intellij.platform.workspace.jps.entities.ModuleEntity] that represents [fragment].
     */
    private fun addFragmentModule(
        storage: MutableEntityStorage,
        entitySource: AmperModuleEntitySource,
        model: AmperModel,
        amperModule: AmperModel.Module,
        fragment: AmperModel.Fragment,
        virtualFileUrlManager: VirtualFileUrlManager,
        projectPath: Path,
        fragmentModuleEntities: Map<AmperModel.Fragment, ModuleEntity>,
    ): ModuleEntity {
        // Every fragment module starts with the inherited SDK and its own sources, ahead of any
        // module dependencies.
        val fragmentDependencies = mutableListOf<ModuleDependencyItem>(
            InheritedSdkDependency,
            ModuleSourceDependency,
        )
        val deepFragmentDependencies = fragment.completeFragmentDependenciesLinks(model)
        for (deepFragmentDependencyLink in deepFragmentDependencies) {
            // Links whose target cannot be found in the same Amper module are skipped without
            // adding anything.
            val targetFragment = deepFragmentDependencyLink.findTarget(amperModule) ?: continue
            fragmentDependencies.add(createFragmentDependency(amperModule, targetFragment))
            val isTestFragmentFriendWithMainFragment = fragment.isTest &&
                    deepFragmentDependencyLink.isFriend &&
                    !targetFragment.isTest
            if (isTestFragmentFriendWithMainFragment) {
                // The test fragment also gets the module dependencies of the main fragment it is a friend of.
                // Since `fragment` above is the test fragment, `targetFragment` is the main fragment.
                val fragmentEntity = fragmentModuleEntities[targetFragment]
                if (fragmentEntity != null) {
                    // Only ModuleDependency items are copied, not the SDK, source or library
                    // entries of the main fragment.
                    fragmentDependencies.addAll(fragmentEntity.dependencies.filterIsInstance<ModuleDependency>())
                }
            }
        }
        // Dependencies on other Amper modules are appended after the same-module fragment
        // dependencies.
        val moduleDependencies = resolveAmperModuleDependencies(model, fragment)
        fragmentDependencies.addAll(moduleDependencies)

        // Requires at least one source URL: first() throws on an empty list. This directory is
        // also the single content root below.
        val sourcesDir = fragment.sourcesUrls.first()
        val moduleEntityBuilder = createJavaModuleEntityBuilder(
            entitySource,
            createModuleId(amperModule, fragment),
            fragmentDependencies,
            amperModule.sourceFileUrl?.parent?.toPath() ?: projectPath,
        ) {
            // The fragment entity is attached to the module being built, but its entity source is
            // keyed by the sources directory, not the module file.
            AmperFragmentEntity(fragment, AmperModuleEntitySource(sourcesDir)) {
                module = this@createJavaModuleEntityBuilder
            }.also { amperFragment = it }
        }

        // When the fragment's module URL does not resolve to an existing file, the module is
        // stored with only its dependencies and fragment entity: no roots, compiler settings or
        // generated-class libraries.
        if (fragment.moduleUrl?.virtualFile == null) {
            return storage.addEntity(moduleEntityBuilder)
        }

        configureJavaCompilerSettings(moduleEntityBuilder, amperModule, fragment, projectPath, virtualFileUrlManager)

        // Every source and resource root, including generated ones, is attached under this one
        // content root.
        val sourcesRoot = addContentRoot(moduleEntityBuilder, sourcesDir, emptyList())
        // Test fragments get test source and test resource root types; others get the production
        // types.
        val sourcesRootType = if (fragment.isTest) JAVA_TEST_ROOT_ENTITY_TYPE_ID else JAVA_SOURCE_ROOT_ENTITY_TYPE_ID
        sourcesRoot.addSourceRoot(sourcesRootType, sourcesDir, generated = false)
        for (url in fragment.generatedSourceRootUrls) {
            sourcesRoot.addSourceRoot(sourcesRootType, url, generated = true)
        }
        val resourcesRootType =
            if (fragment.isTest) JAVA_TEST_RESOURCE_ROOT_ENTITY_TYPE_ID else JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID
        sourcesRoot.addSourceRoot(resourcesRootType, fragment.resourcesUrl, generated = false)
        for (url in fragment.generatedResourceRootUrls) {
            sourcesRoot.addSourceRoot(resourcesRootType, url, generated = true)
        }

        // Each generated classes directory becomes a module-level library plus a dependency on it.
        for (url in fragment.generatedClassesRootUrls) {
            addLibraryDependency(storage, moduleEntityBuilder, fragment, url)
        }
        return storage.addEntity(moduleEntityBuilder)
    }

    /**
     * Creates a Java [ModuleEntity.Builder] with Amper external system options.
     */
    private fun createJavaModuleEntityBuilder(
        entitySource: AmperEntitySource,
        moduleId: ModuleId,
        dependencies: List<ModuleDependencyItem>,
        projectPath: Path,
        block: ModuleEntity.Builder.() -> Unit = {}
    ): ModuleEntity.Builder {
        // Converts separators to forward slashes, e.g. C:\work\demo becomes C:/work/demo.
        val projectPathString = PathUtil.toSystemIndependentName(projectPath.pathString)
        return ModuleEntity(moduleId.name, dependencies, entitySource) {
            type = JAVA_MODULE_ENTITY_TYPE_ID
            // Linked and root project paths are the same value, and the external system is always
            // "Amper".
            exModuleOptions = ExternalSystemModuleOptionsEntity(entitySource) {
                externalSystem = "Amper"

                linkedProjectPath = projectPathString
                rootProjectPath = projectPathString
            }
            // The caller's block runs last, after the external system options are set.
            block()
        }
    }

    /**
     * The target is named with createModuleId, the same call that names fragment modules, so the
     * dependency points at the module built for that fragment.
     */
    private fun createFragmentDependency(
        targetModule: AmperModel.Module,
        targetFragment: AmperModel.Fragment,
        exported: Boolean = false,
    ): ModuleDependency =
        ModuleDependency(
            module = createModuleId(targetModule, targetFragment),
            exported = exported,
            scope = if (targetFragment.isTest) DependencyScope.TEST else DependencyScope.COMPILE,
            productionOnTest = false
        )

    /**
     * Adds a content root entity to the given module [moduleEntity] and returns the builder representing
     * the new entity.
     */
    private fun addContentRoot(
        moduleEntity: ModuleEntity.Builder,
        contentRootUrl: VirtualFileUrl,
        excludes: List<ExcludeUrlEntity.Builder>,
    ): ContentRootEntity.Builder {
        // The content root takes the module's entity source, has no excluded patterns, and
        // excludes only the given URLs.
        val contentRootEntity = ContentRootEntity(
            url = contentRootUrl,
            excludedPatterns = emptyList(),
            entitySource = moduleEntity.entitySource
        ) {
            this.excludedUrls = excludes
            this.module = moduleEntity
        }
        // Links both ways: the root's module is set above and the root is also appended to the
        // module's content roots.
        moduleEntity.contentRoots += contentRootEntity
        return contentRootEntity
    }

    private fun configureJavaCompilerSettings(
        moduleEntityBuilder: ModuleEntity.Builder,
        amperModule: AmperModel.Module,
        fragment: AmperModel.Fragment,
        projectPath: Path,
        virtualFileUrlManager: VirtualFileUrlManager
    ) {
        // We do some simplifications here, we add both outputs to the main and test fragments
        val mainClassesOutputDir = projectPath.resolveAmperTaskOutput(amperModule.name, "compileJvm")
        val testClassesOutputDir = projectPath.resolveAmperTaskOutput(amperModule.name, "compileJvmTest")

        val compilerOutput = VfsUtilCore.pathToUrl(mainClassesOutputDir.toString())
        val output = virtualFileUrlManager.getOrCreateFromUrl(compilerOutput)

        val compilerOutputForTests = VfsUtilCore.pathToUrl(testClassesOutputDir.toString())
        val compilerOutputForTestsUrl = virtualFileUrlManager.getOrCreateFromUrl(compilerOutputForTests)

        // Explicit outputs are used instead of inherited ones, and the output directories are
        // excluded from the module.
        moduleEntityBuilder.javaSettings = JavaModuleSettingsEntity(
            inheritedCompilerOutput = false,
            excludeOutput = true,
            moduleEntityBuilder.entitySource
        ) {
            module = moduleEntityBuilder
            this.compilerOutput = output
            this.compilerOutputForTests = compilerOutputForTestsUrl
            // The language level stays null when the fragment has no JVM settings.
            languageLevel = fragment.settings.jvm?.let { getLanguageLevel(it) }
        }
    }

    /**
     * The target version's string form is parsed; when no target version is set, parse receives
     * null.
     */
    private fun getLanguageLevel(jvmSettings: AmperModel.Fragment.JvmSettings) = LanguageLevel.parse(jvmSettings.targetVersion?.toString())

    private fun addLibraryDependency(
        storage: MutableEntityStorage,
        moduleEntityBuilder: ModuleEntity.Builder,
        fragment: AmperModel.Fragment,
        url: VirtualFileUrl,
    ) {
        // The base path is the module URL, else the first source URL; without either, or without a
        // file path, no library is added.
        val moduleUrl = fragment.moduleUrl ?: fragment.sourcesUrls.firstOrNull() ?: return
        val modulePath = moduleUrl.toPath() ?: return
        val dependencyPath = url.toPath()
        // Makes the dependency path relative to the module and passes it through sanitizeFileName,
        // e.g. /m/build/gen under /m becomes a file-name-safe form of build/gen.
        val relativeDependencyPath =
            FileUtil.sanitizeFileName(modulePath.relativize(dependencyPath).toString())

        // The library lives in this module's own library table, and its name includes the module
        // name and relative path, so each generated directory gets its own library.
        val libraryId = LibraryId(
            name = "Amper: ${moduleEntityBuilder.name} $relativeDependencyPath",
            tableId = LibraryTableId.ModuleLibraryTableId(ModuleId(moduleEntityBuilder.name))
        )
        addLibraryEntity(storage, moduleEntityBuilder, libraryId) {
            listOf(LibraryRoot(url, LibraryRootTypeId.COMPILED))
        }
        // Not exported, COMPILE scope, appended to the builder's dependencies after the builder
        // was created.
        val dependency = LibraryDependency(libraryId, false, DependencyScope.COMPILE)
        moduleEntityBuilder.dependencies.add(dependency)
    }

    private fun addLibraryEntity(
        storage: MutableEntityStorage,
        moduleEntityBuilder: ModuleEntity.Builder,
        libraryId: LibraryId,
        libraryRootsProvider: () -> List<LibraryRoot>
    ) {
        // An existing library with this id is left as it is, and the roots provider is not even
        // called.
        if (storage.contains(libraryId)) return
        storage.addEntity(
            LibraryEntity(
                libraryId.name,
                libraryId.tableId,
                libraryRootsProvider(),
                moduleEntityBuilder.entitySource
            ))
    }

    /**
     * Collects the dependencies (including transitive ones) that this fragment has on the non-test fragments
     * of other Amper modules supporting all of its platforms.
     */
    private fun resolveAmperModuleDependencies(
        model: AmperModel,
        mainOrTestFragment: AmperModel.Fragment,
    ): List<ModuleDependencyItem> {
        val fragmentPlatforms = mainOrTestFragment.platforms
        // The set drops identical dependency items while keeping first-seen order.
        val moduleDependencyItems = LinkedHashSet<ModuleDependencyItem>()
        // Gathers module-dependency notations from the fragment and its complete fragment
        // dependencies; distinctBy keeps the first notation per target name, so its exported flag
        // wins.
        val externalFragmentsDependencies = mainOrTestFragment.withCompleteFragmentDependencies(model)
            .flatMap { it.externalDependencies.filterIsInstance<AmperModel.Fragment.Notation.ModuleDependency>() }
            .distinctBy { it.targetName }
        for (externalFragmentsDependency in externalFragmentsDependencies) {
            // Notations whose target module is not in the model are skipped.
            val targetModule = externalFragmentsDependency.findTarget(model) ?: continue
            val targetModuleFragmentsDependencies = targetModule.fragments
                // no dependencies on test fragments
                .filterNot { it.isTest }
                // we filter out the fragments that are inaccessible because they have different target platforms
                .filter { targetModuleFragment -> targetModuleFragment.platforms.containsAll(fragmentPlatforms) }
                .map { targetModuleFragment ->
                    createFragmentDependency(
                        targetModule,
                        targetModuleFragment,
                        externalFragmentsDependency.exported
                    )
                }
            moduleDependencyItems.addAll(targetModuleFragmentsDependencies)
        }
        // Returns the items in first-seen order across all target modules.
        return moduleDependencyItems.toList()
    }
}
