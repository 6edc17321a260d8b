// Stand-in for the IDE host's module entities: modules, their dependencies, content, source and
// excluded roots, and external-system options.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegateMutable
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

data class ModuleId(val name: String) : SymbolicEntityId<ModuleEntity>

data class ModuleTypeId(val name: String)

data class SourceRootTypeId(val name: String)

enum class DependencyScope { COMPILE, TEST, RUNTIME, PROVIDED }

/**
 * There is no SDK dependency item here, unlike the IDE, where a module can also depend on a named
 * SDK.
 */
sealed interface ModuleDependencyItem

data class ModuleDependency(val module: ModuleId, val exported: Boolean, val scope: DependencyScope, val productionOnTest: Boolean) :
    ModuleDependencyItem

data class LibraryDependency(val library: LibraryId, val exported: Boolean, val scope: DependencyScope) : ModuleDependencyItem

data object InheritedSdkDependency : ModuleDependencyItem

data object ModuleSourceDependency : ModuleDependencyItem

interface ModuleEntity : WorkspaceEntityWithSymbolicId {
    val name: String
    val type: ModuleTypeId?
    val dependencies: List<ModuleDependencyItem>
    val contentRoots: List<ContentRootEntity>
    override val symbolicId: ModuleId get() = ModuleId(name)

    interface Builder : WorkspaceEntity.Builder<ModuleEntity> {
        var name: String
        var type: ModuleTypeId?
        var dependencies: MutableList<ModuleDependencyItem>
        var contentRoots: List<ContentRootEntity.Builder>
    }

    companion object : EntityType<ModuleEntity, Builder>() {
        operator fun invoke(name: String, dependencies: List<ModuleDependencyItem>, entitySource: EntitySource, init: (Builder.() -> Unit)? = null) =
            builder(init, "name" to name, "dependencies" to dependencies, "entitySource" to entitySource)
    }
}

interface ContentRootEntity : WorkspaceEntity {
    val url: VirtualFileUrl
    val excludedPatterns: List<String>
    val module: ModuleEntity
    val sourceRoots: List<SourceRootEntity>
    val excludedUrls: List<ExcludeUrlEntity>

    interface Builder : WorkspaceEntity.Builder<ContentRootEntity> {
        var url: VirtualFileUrl
        var excludedPatterns: MutableList<String>
        var module: ModuleEntity.Builder
        var sourceRoots: List<SourceRootEntity.Builder>
        var excludedUrls: List<ExcludeUrlEntity.Builder>
    }

    companion object : EntityType<ContentRootEntity, Builder>() {
        operator fun invoke(url: VirtualFileUrl, excludedPatterns: List<String>, entitySource: EntitySource, init: (Builder.() -> Unit)? = null) =
            builder(init, "url" to url, "excludedPatterns" to excludedPatterns, "entitySource" to entitySource)
    }
}

typealias ContentRootEntityBuilder = ContentRootEntity.Builder

interface ExcludeUrlEntity : WorkspaceEntity {
    val url: VirtualFileUrl

    interface Builder : WorkspaceEntity.Builder<ExcludeUrlEntity> {
        var url: VirtualFileUrl
    }

    companion object : EntityType<ExcludeUrlEntity, Builder>() {
        operator fun invoke(url: VirtualFileUrl, entitySource: EntitySource, init: (Builder.() -> Unit)? = null) =
            builder(init, "url" to url, "entitySource" to entitySource)
    }
}

interface SourceRootEntity : WorkspaceEntity {
    val url: VirtualFileUrl
    val rootTypeId: SourceRootTypeId
    val contentRoot: ContentRootEntity

    interface Builder : WorkspaceEntity.Builder<SourceRootEntity> {
        var url: VirtualFileUrl
        var rootTypeId: SourceRootTypeId
        var contentRoot: ContentRootEntity.Builder
    }

    companion object : EntityType<SourceRootEntity, Builder>() {
        operator fun invoke(url: VirtualFileUrl, rootTypeId: SourceRootTypeId, entitySource: EntitySource, init: (Builder.() -> Unit)? = null) =
            builder(init, "url" to url, "rootTypeId" to rootTypeId, "entitySource" to entitySource)
    }
}

/**
 * Holds four of the IDE entity's options; others there, such as the module version and group, are
 * absent.
 */
interface ExternalSystemModuleOptionsEntity : WorkspaceEntity {
    val module: ModuleEntity
    val externalSystem: String?
    val linkedProjectPath: String?
    val rootProjectPath: String?
    val externalSystemModuleType: String?

    interface Builder : WorkspaceEntity.Builder<ExternalSystemModuleOptionsEntity> {
        var module: ModuleEntity.Builder
        var externalSystem: String?
        var linkedProjectPath: String?
        var rootProjectPath: String?
        var externalSystemModuleType: String?
    }

    companion object : EntityType<ExternalSystemModuleOptionsEntity, Builder>() {
        operator fun invoke(entitySource: EntitySource, init: (Builder.() -> Unit)? = null) = builder(init, "entitySource" to entitySource)
    }
}

var ModuleEntity.Builder.exModuleOptions: ExternalSystemModuleOptionsEntity.Builder?
    by WorkspaceEntityExtensionDelegateMutable(ExternalSystemModuleOptionsEntity::class.java)

fun MutableEntityStorage.modifyModuleEntity(entity: ModuleEntity, modification: ModuleEntity.Builder.() -> Unit): ModuleEntity =
    modifyEntity(ModuleEntity.Builder::class.java, entity, modification)

fun MutableEntityStorage.modifyContentRootEntity(entity: ContentRootEntity, modification: ContentRootEntity.Builder.() -> Unit): ContentRootEntity =
    modifyEntity(ContentRootEntity.Builder::class.java, entity, modification)
