/*
 * Turns the Amper model into IDE workspace entities during the project-structure sync stage. For
 * each Amper module that has a source file, it creates one Java module per production fragment,
 * then one per test fragment, and then an aggregating module named by the module's id. The
 * aggregating module depends on all of those fragment modules and owns the module directory as its
 * content root. Fragment modules receive intra-module and cross-module dependencies, compiler
 * outputs, source and resource roots, and module-scoped libraries for generated classes. Once
 * every module is converted, a root module for the project directory is added unless some content
 * root already points there.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.entities.AmperFragmentEntity
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.AmperModel.Fragment
import com.intellij.amper.project.entities.AmperModel.Module
import com.intellij.amper.project.entities.AmperModuleEntitySource
import com.intellij.amper.project.entities.AmperRootModuleEntitySource
import com.intellij.amper.project.entities.amperFragment
import com.intellij.amper.project.entities.serializeAmperModulePlatforms
import com.intellij.amper.resolveAmperTaskOutput
import com.intellij.java.workspace.entities.JavaModuleSettingsEntity
import com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity
import com.intellij.java.workspace.entities.javaSettings
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.virtualFile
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
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.jps.entities.SourceRootTypeId
import com.intellij.platform.workspace.jps.entities.exModuleOptions
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.impl.url.toVirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.util.PathUtil
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_MODULE_ENTITY_TYPE_ID
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JAVA_TEST_ROOT_ENTITY_TYPE_ID
import com.intellij.workspaceModel.ide.toPath
import java.nio.file.Path

internal class AmperProjectStructureSyncContributor : AmperStagedSyncContributor {
    /**
     * Returns without touching storage when the context carries no model.
     */
    override suspend fun projectStructure(context: AmperSyncContext) {
        convertModel(context, context.model ?: return)
    }

    private fun convertModel(context: AmperSyncContext, model: AmperModel) {
        val virtualFileUrlManager = WorkspaceModel.getInstance(context.project).getVirtualFileUrlManager()

        for (module in model.modules) {
            // Modules lacking a source file URL, or whose URL has no parent directory, produce no
            // entities at all.
            val sourceUrl = module.sourceFileUrl ?: continue
            val entitySource = AmperModuleEntitySource(sourceUrl)
            val baseModuleDir = sourceUrl.parent ?: continue
            // Insertion order is kept, so the aggregate's dependency list names production
            // fragment modules before test ones.
            val moduleEntities = LinkedHashMap<AmperModel.Fragment, ModuleEntity>()
            // Production fragments must be added first, because test fragments look up their
            // friend production fragments in this map.
            addFragmentModuleEntity(module, context, entitySource, model, virtualFileUrlManager, moduleEntities, false)
            addFragmentModuleEntity(module, context, entitySource, model, virtualFileUrlManager, moduleEntities, true)
            // The aggregate module gets the SDK and its own sources, plus one dependency per
            // fragment module; test fragments get TEST scope through createFragmentDependency.
            val dependencies = mutableListOf<ModuleDependencyItem>(InheritedSdkDependency, ModuleSourceDependency)
            dependencies.addAll(moduleEntities.keys.map { dependencyTarget -> createFragmentDependency(module, dependencyTarget) })
            val moduleEntity = addModuleEntity(
                entitySource,
                module.moduleId,
                dependencies,
                baseModuleDir.toPath()
            )
            context.storage.addEntity(moduleEntity)
            // The aggregate module owns the module directory with no excludes, while fragment
            // modules root themselves at their sources directories.
            context.storage.addEntity(addContentRoot(baseModuleDir, moduleEntity, emptyList()))
        }

        // add a root module
        addRootModule(context.storage, context.projectPath, virtualFileUrlManager)
    }

    private fun addRootModule(
        builder: MutableEntityStorage,
        projectPath: Path,
        virtualFileUrlManager: VirtualFileUrlManager
    ) {
        // Runs after the module loop, so a module whose file sits in the project directory already
        // owns this URL and suppresses the root module.
        val projectUrl = projectPath.toVirtualFileUrl(virtualFileUrlManager)
        val contentRoots = builder.entities(ContentRootEntity::class.java).map { it.url }.toSet()
        if (projectUrl in contentRoots) return
        val entitySource = AmperRootModuleEntitySource(projectUrl)

        // The module name is the last path segment, e.g. /work/demo gives "demo".
        val moduleName = projectPath.fileName.toString()
        val moduleEntity = addModuleEntity(entitySource, ModuleId(moduleName), emptyList(), projectPath)

        builder.addEntity(moduleEntity)

        // The project's build directory is excluded from the root content root.
        val buildPath = projectPath.resolve("build")
        val buildUrl = virtualFileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(buildPath.toString()))
        val excludeUrl = ExcludeUrlEntity(buildUrl, moduleEntity.entitySource)

        val moduleRoot = addContentRoot(
            baseModuleDir = projectUrl,
            moduleEntity = moduleEntity,
            excludes = listOf(excludeUrl)
        )
        builder.addEntity(moduleRoot)
    }

    /**
     * Builds, but does not store, the module for one fragment; the caller adds the returned
     * builder, and the child roots and fragment entity linked to it here go along with it.
     */
    private fun addFragmentModule(
        storage: MutableEntityStorage,
        entitySource: AmperModuleEntitySource,
        model: AmperModel,
        amperModule: Module,
        fragment: Fragment,
        virtualFileUrlManager: VirtualFileUrlManager,
        projectPath: Path,
        moduleEntities: Map<Fragment, ModuleEntity> = emptyMap(),
    ): ModuleEntity.Builder {
        val dependencies = mutableListOf<ModuleDependencyItem>(InheritedSdkDependency, ModuleSourceDependency)

        for (fragmentDependency in fragment.fragmentDependencies) {
            // Fragment dependencies whose target is not found in the same Amper module are skipped
            // silently.
            val target = fragmentDependency.findTarget(amperModule) ?: continue
            dependencies.add(createFragmentDependency(amperModule, target))

            // For a test fragment with a friend dependency on a production fragment, the target's
            // ModuleDependency items are copied too; library and other dependency kinds are not,
            // and the lookup finds nothing if the target was not added yet.
            if (fragment.isTest && fragmentDependency.isFriend && !target.isTest) {
                moduleEntities[target]?.dependencies
                    ?.mapNotNull { it as? ModuleDependency }
                    ?.forEach { dependencies.add(it) }
            }
        }

        // Cross-module dependencies come after intra-module ones and are deduplicated among
        // themselves.
        dependencies.addAll(resolveAmperModuleDependencies(model, fragment))

        val moduleId = createModuleId(amperModule, fragment)
        // Falls back to the project path when the Amper module has no source file URL.
        val modulePath = amperModule.sourceFileUrl?.parent?.toPath() ?: projectPath

        // The block links the module and its AmperFragmentEntity in both directions; the fragment
        // entity's own source is keyed by the fragment's sources URL.
        val moduleEntity = addModuleEntity(entitySource, moduleId, dependencies, modulePath, fragment) {
            val thisModuleEntity = this
            AmperFragmentEntity(fragment, AmperModuleEntitySource(fragment.sourcesUrl)) {
                module = thisModuleEntity
            }.also {
                thisModuleEntity.amperFragment = it
            }
        }

        val baseDir = fragment.moduleUrl
        val sourcesDir = fragment.sourcesUrl

        // When moduleUrl is null or resolves to no virtual file, the module keeps its dependencies
        // but gets no compiler output, content root, source roots or generated-class libraries.
        if (baseDir?.virtualFile == null) return moduleEntity

        // Both outputs depend only on the Amper module name, so every fragment of one module
        // shares the same compileJvm and compileJvmTest directories.
        val (compilerOutput, compilerOutputTest) =
            projectPath.resolveAmperTaskOutput(amperModule.name, "compileJvm").let {
                virtualFileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(it.toString()))
            } to projectPath.resolveAmperTaskOutput(amperModule.name, "compileJvmTest").let {
                virtualFileUrlManager.getOrCreateFromUrl(VfsUtilCore.pathToUrl(it.toString()))
            }

        configureCompilerOutput(moduleEntity, compilerOutput, compilerOutputTest)

        val contentRoot = addContentRoot(sourcesDir, moduleEntity, emptyList())

        // Test fragments register their sources and generated sources as test roots, while
        // resources always use the resource root type.
        val javaRootTypeId =
            if (fragment.isTest) JAVA_TEST_ROOT_ENTITY_TYPE_ID
            else JAVA_SOURCE_ROOT_ENTITY_TYPE_ID

        // Only generated roots are flagged as generated in their Java source root properties.
        addSourceRoot(contentRoot, javaRootTypeId, sourcesDir, false)
        fragment.generatedSourceRootUrls.forEach { generatedRoot ->
            addSourceRoot(contentRoot, javaRootTypeId, generatedRoot, true)
        }
        addSourceRoot(contentRoot, JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID, fragment.resourcesUrl, false)
        fragment.generatedResourceRootUrls.forEach { generatedRoot ->
            addSourceRoot(contentRoot, JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID, generatedRoot, true)
        }
        // Each generated classes directory becomes a module-level library dependency of this
        // fragment's module.
        fragment.generatedClassesRootUrls.forEach { classesRoot ->
            addLibraryDependency(storage, moduleEntity, fragment, classesRoot)
        }
        return moduleEntity
    }

    /**
     * The path is converted to system-independent form and used as both the linked and the root
     * project path of the external-system options.
     */
    private fun addModuleEntity(
        entitySource: AmperEntitySource,
        moduleId: ModuleId,
        dependencies: List<ModuleDependencyItem>,
        projectPath: Path,
        fragment: Fragment? = null,
        block: ModuleEntity.Builder.() -> Unit = { },
    ): ModuleEntity.Builder = PathUtil.toSystemIndependentName(projectPath.toString()).let { projectPath ->
        ModuleEntity(
            moduleId.name,
            dependencies,
            entitySource
        ) {
            this.type = JAVA_MODULE_ENTITY_TYPE_ID
            this.exModuleOptions = ExternalSystemModuleOptionsEntity(entitySource) {
                externalSystem = "Amper"
                linkedProjectPath = projectPath
                rootProjectPath = projectPath
                // Modules without a fragment, i.e. the aggregate and root modules, get an empty
                // external module type.
                externalSystemModuleType = fragment?.platforms?.let { serializeAmperModulePlatforms(it) } ?: ""
            }
            // The caller's block runs after the defaults, so it can read or override them.
            block()
        }
    }


    /**
     * The scope follows the target fragment, TEST for a test fragment and COMPILE otherwise, and
     * the export flag defaults to false.
     */
    private fun createFragmentDependency(
        targetModule: Module,
        targetFragment: Fragment,
        exported: Boolean = false
    ): ModuleDependency =
        ModuleDependency(
            createModuleId(targetModule, targetFragment),
            exported,
            if (targetFragment.isTest) DependencyScope.TEST else DependencyScope.COMPILE,
            false
        )

    /**
     * The content root reuses the module's entity source and has no exclude patterns; the module
     * link attaches it to that module.
     */
    private fun addContentRoot(
        baseModuleDir: VirtualFileUrl,
        moduleEntity: ModuleEntity.Builder,
        excludes: List<ExcludeUrlEntity.Builder>
    ) = ContentRootEntity(baseModuleDir, emptyList(), moduleEntity.entitySource) {
        this.excludedUrls = excludes
        this.module = moduleEntity
    }

    private fun configureCompilerOutput(
        moduleEntity: ModuleEntity.Builder,
        output: VirtualFileUrl,
        testOutput: VirtualFileUrl
    ) {
        // The language level is left null while production and test outputs are set separately.
        moduleEntity.javaSettings = JavaModuleSettingsEntity(false, true, moduleEntity.entitySource) {
            module = moduleEntity
            compilerOutput = output
            compilerOutputForTests = testOutput
            languageLevelId = null
        }
    }


    private fun addSourceRoot(
        contentRootEntity: ContentRootEntity.Builder,
        rootTypeId: SourceRootTypeId,
        url: VirtualFileUrl,
        generated: Boolean
    ) {
        // There is no separate addEntity call; linking to the content root builder attaches the
        // source root, and linking the properties entity to the source root attaches it in turn.
        val sourceRoot = SourceRootEntity(url, rootTypeId, contentRootEntity.entitySource) {
            this.contentRoot = contentRootEntity
        }
        JavaSourceRootPropertiesEntity(generated, "", sourceRoot.entitySource) {
            this.sourceRoot = sourceRoot
        }
    }


    /**
     * Creates a module-scoped library holding one compiled root and appends a COMPILE dependency
     * on it to the module builder's existing dependency list.
     */
    private fun addLibraryDependency(
        storage: MutableEntityStorage,
        moduleEntity: ModuleEntity.Builder,
        fragment: Fragment,
        url: VirtualFileUrl
    ) {
        // Paths are relativized against moduleUrl, or sourcesUrl when moduleUrl is null; a root
        // outside that directory yields a relative path with ".." segments.
        val fragmentPath = (fragment.moduleUrl ?: fragment.sourcesUrl).toPath()
        val libraryPath = url.toPath()
        // The relative path is sanitized into a file-name-safe string so it can form part of the
        // library name, e.g. "Amper: app-jvm " followed by the sanitized form of build/classes.
        val libraryPathInModule = FileUtil.sanitizeFileName(fragmentPath.relativize(libraryPath).toString())
        val libraryName = "Amper: ${moduleEntity.name} $libraryPathInModule"
        val libraryId = LibraryId(
            libraryName,
            LibraryTableId.ModuleLibraryTableId(ModuleId(moduleEntity.name))
        )
        addLibraryEntity(storage, moduleEntity, libraryId) {
            listOf(LibraryRoot(url, LibraryRootTypeId.COMPILED))
        }
        val libraryDependency = LibraryDependency(libraryId, false, DependencyScope.COMPILE)
        moduleEntity.dependencies.add(libraryDependency)
    }

    private fun addLibraryEntity(
        storage: MutableEntityStorage,
        moduleEntity: ModuleEntity.Builder,
        libraryId: LibraryId,
        libraryRootsProvider: () -> List<LibraryRoot>
    ) {
        // When a library with this id already exists in storage, it is not added again and the
        // roots provider is not invoked; the caller still adds its dependency.
        if (storage.contains(libraryId)) return
        storage.addEntity(
            LibraryEntity(libraryId.name, libraryId.tableId, libraryRootsProvider(), moduleEntity.entitySource)
        )
    }

    /**
     * Maps each Amper module-notation dependency of the fragment onto the matching production
     * fragments of the target module.
     */
    private fun resolveAmperModuleDependencies(
        model: AmperModel,
        fragment: Fragment
    ): List<ModuleDependencyItem> {
        val platforms = fragment.platforms
        // Collecting into a set drops repeated dependencies, e.g. when two notations name the same
        // target module.
        return buildSet<ModuleDependencyItem> {
            fragment.externalDependencies
                .filterIsInstance<Fragment.Notation.ModuleDependency>()
                .forEach { moduleDependency ->
                    val target = moduleDependency.findTarget(model) ?: return@forEach
                    // Only production fragments that cover every platform of the source fragment
                    // qualify, e.g. for jvm-only, a target's {jvm, android} and {jvm} fragments
                    // match but {android} does not.
                    val targets = target.fragments.filterNot { it.isTest }
                        .filter { it.platforms.containsAll(platforms) }
                    // The export flag is taken from the Amper notation.
                    addAll(targets.map { createFragmentDependency(target, it, moduleDependency.exported) })
                }
        }.toList()
    }

    /**
     * Adds every fragment of the module whose test flag matches, so one call per flag covers all
     * fragments.
     */
    private fun addFragmentModuleEntity(
        module: Module,
        context: AmperSyncContext,
        entitySource: AmperModuleEntitySource,
        model: AmperModel,
        virtualFileUrlManager: VirtualFileUrlManager,
        moduleEntities: MutableMap<Fragment, ModuleEntity>,
        isTest: Boolean
    ) {
        module.fragments.filter { it.isTest == isTest }.forEach { fragment ->
            val moduleEntity = addFragmentModule(
                context.storage,
                entitySource,
                model,
                module,
                fragment,
                virtualFileUrlManager,
                context.projectPath,
                moduleEntities
            )
            // The entity returned by storage, not the builder, is recorded so later test fragments
            // can read its dependencies.
            moduleEntities[fragment] = context.storage.addEntity(moduleEntity)
        }
    }
}
