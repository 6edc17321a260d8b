// Stand-in for the IDE host's Java settings entities of modules and source roots.
package com.intellij.java.workspace.entities

import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityExtensionDelegateMutable
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Declares Java module settings and source root properties only; the real package also defines an
 * entity for resource root properties.
 */
interface JavaModuleSettingsEntity : WorkspaceEntity {
    val module: ModuleEntity
    val inheritedCompilerOutput: Boolean
    val excludeOutput: Boolean
    val compilerOutput: VirtualFileUrl?
    val compilerOutputForTests: VirtualFileUrl?
    val languageLevelId: String?

    interface Builder : WorkspaceEntity.Builder<JavaModuleSettingsEntity> {
        var module: ModuleEntity.Builder
        var inheritedCompilerOutput: Boolean
        var excludeOutput: Boolean
        var compilerOutput: VirtualFileUrl?
        var compilerOutputForTests: VirtualFileUrl?
        var languageLevelId: String?
    }

    companion object : EntityType<JavaModuleSettingsEntity, Builder>() {
        operator fun invoke(inheritedCompilerOutput: Boolean, excludeOutput: Boolean, entitySource: EntitySource, init: (Builder.() -> Unit)? = null) =
            builder(init, "inheritedCompilerOutput" to inheritedCompilerOutput, "excludeOutput" to excludeOutput, "entitySource" to entitySource)
    }
}

var ModuleEntity.Builder.javaSettings: JavaModuleSettingsEntity.Builder?
    by WorkspaceEntityExtensionDelegateMutable(JavaModuleSettingsEntity::class.java)

interface JavaSourceRootPropertiesEntity : WorkspaceEntity {
    val sourceRoot: SourceRootEntity
    val generated: Boolean
    val packagePrefix: String

    interface Builder : WorkspaceEntity.Builder<JavaSourceRootPropertiesEntity> {
        var sourceRoot: SourceRootEntity.Builder
        var generated: Boolean
        var packagePrefix: String
    }

    companion object : EntityType<JavaSourceRootPropertiesEntity, Builder>() {
        operator fun invoke(generated: Boolean, packagePrefix: String, entitySource: EntitySource, init: (Builder.() -> Unit)? = null) =
            builder(init, "generated" to generated, "packagePrefix" to packagePrefix, "entitySource" to entitySource)
    }
}

var SourceRootEntity.Builder.javaSourceRoots: List<JavaSourceRootPropertiesEntity.Builder>
    by WorkspaceEntityExtensionDelegateMutable(JavaSourceRootPropertiesEntity::class.java)
