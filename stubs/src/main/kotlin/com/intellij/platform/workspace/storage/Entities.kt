// Stand-in for the IDE host's workspace-model storage API: entities, their builders and types,
// sources, and in-memory (mutable) entity storages.
package com.intellij.platform.workspace.storage

import com.intellij.platform.workspace.storage.impl.EntityRecord
import com.intellij.platform.workspace.storage.impl.MutableEntityStorageImpl
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.lang.reflect.ParameterizedType

interface EntitySource {
    val virtualFileUrl: VirtualFileUrl? get() = null
}

interface WorkspaceEntity {
    val entitySource: EntitySource

    interface Builder<T : WorkspaceEntity> {
        var entitySource: EntitySource
    }
}

interface SymbolicEntityId<out E : WorkspaceEntityWithSymbolicId>

interface WorkspaceEntityWithSymbolicId : WorkspaceEntity {
    val symbolicId: SymbolicEntityId<WorkspaceEntityWithSymbolicId>
}

annotation class GeneratedCodeApiVersion(val version: Int)

/** The companion of an entity interface; it makes builders of the entity's `Builder` interface. */
abstract class EntityType<E : WorkspaceEntity, B : WorkspaceEntity.Builder<E>> {
    @Suppress("UNCHECKED_CAST")
    protected fun builder(): B {
        val (entity, builder) = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        return EntityRecord(entity as Class<*>, builder as Class<*>).view(true) as B
    }

    /** A builder with the given property values, then [init] applied. */
    protected fun builder(init: (B.() -> Unit)?, vararg values: Pair<String, Any?>): B =
        builder().also { b -> values.forEach { (key, value) -> EntityRecord.of(b).set(key, value) }; init?.invoke(b) }
}

interface EntityStorage {
    fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E>
    fun entitiesBySource(sourceFilter: (EntitySource) -> Boolean): Sequence<WorkspaceEntity>
    fun <E : WorkspaceEntityWithSymbolicId> resolve(id: SymbolicEntityId<E>): E?
    operator fun contains(id: SymbolicEntityId<*>): Boolean = resolve(id) != null
}

interface MutableEntityStorage : EntityStorage {
    /** Adds the entity and every entity reachable from it that is not stored yet. */
    infix fun <T : WorkspaceEntity> addEntity(entity: WorkspaceEntity.Builder<T>): T
    /** Removes the entity together with its children. */
    fun removeEntity(e: WorkspaceEntity): Boolean
    fun <T : WorkspaceEntity, M : WorkspaceEntity.Builder<T>> modifyEntity(clazz: Class<M>, e: T, change: M.() -> Unit): T
    /** Drops the entities whose source matches and puts in copies of the matching ones of [replaceWith]. */
    fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage)

    companion object {
        @JvmStatic
        fun create(): MutableEntityStorage = MutableEntityStorageImpl()
    }
}

inline fun <reified E : WorkspaceEntity> EntityStorage.entities(): Sequence<E> = entities(E::class.java)
