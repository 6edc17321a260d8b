// Stand-in for the IDE host's workspace-model implementation: every entity and builder is a proxy
// over one record of property values; references to other entities are held as records.
package com.intellij.platform.workspace.storage.impl

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaType

/**
 * The data of one entity. Children held through extension properties, and parents the entity has
 * no property for, are kept as lists under "ext:<entity class>".
 */
class EntityRecord(val entityClass: Class<*>, val builderClass: Class<*>, val id: Long = ids.incrementAndGet()) {
    internal val values = HashMap<String, Any?>()
    val entitySource: EntitySource get() = values["entitySource"] as EntitySource

    fun view(builder: Boolean): Any =
        Proxy.newProxyInstance(entityClass.classLoader, arrayOf(if (builder) builderClass else entityClass), Handler(this, builder))

    fun set(key: String, value: Any?) {
        val stored = normalize(value)
        values[key] = stored
        if (stored is EntityRecord) link(this, stored)
        if (stored is List<*>) stored.filterIsInstance<EntityRecord>().forEach { link(this, it) }
    }

    fun get(key: String, type: Type, builder: Boolean): Any? {
        val raw = type.raw()
        val value = values[key]
        if (value is EntityRecord) return value.view(isBuilder(raw))
        // An unset property reads as null, or false for a Boolean, even where it is declared
        // non-null; the IDE's generated entities throw for an uninitialized field instead.
        if (!Collection::class.java.isAssignableFrom(raw)) return value ?: if (raw == Boolean::class.javaPrimitiveType) false else null
        val element = type.element()
        val isSet = Set::class.java.isAssignableFrom(raw)
        return when {
            isEntity(element) -> (value as List<*>?).orEmpty().map { (it as EntityRecord).view(isBuilder(element)) }
            builder -> values.getOrPut(key) { if (isSet) LinkedHashSet<Any?>() else ArrayList<Any?>() }
            value is Set<*> -> value.toSet()
            else -> (value as List<*>?)?.toList() ?: if (isSet) emptySet<Any?>() else emptyList<Any?>()
        }
    }

    internal fun refs(): List<EntityRecord> = values.values.flatMap { (it as? List<*> ?: listOf(it)).filterIsInstance<EntityRecord>() }

    override fun toString() = entityClass.simpleName +
        values.filter { (k, v) -> !k.startsWith("ext:") && v !is EntityRecord && !(v is List<*> && v.any { it is EntityRecord }) }.toSortedMap()

    companion object {
        private val ids = AtomicLong()

        fun of(view: Any): EntityRecord = (Proxy.getInvocationHandler(view) as Handler).rec

        internal fun extKey(entityClass: Class<*>) = "ext:" + entityClass.name

        /** Copies [records] with their references remapped among the copies; references leaving the set are dropped. */
        internal fun copy(records: Collection<EntityRecord>): List<EntityRecord> {
            val copies = records.associateWith { EntityRecord(it.entityClass, it.builderClass, it.id) }
            for ((old, new) in copies) for ((key, value) in old.values) new.values[key] = when (value) {
                is EntityRecord -> copies[value]
                is List<*> -> if (value.any { it is EntityRecord }) value.mapNotNull { copies[it as EntityRecord] } else ArrayList(value)
                is Set<*> -> LinkedHashSet(value)
                else -> value
            }
            return copies.values.toList()
        }
    }
}

private class Handler(val rec: EntityRecord, val builder: Boolean) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val name = method.name
        return when {
            name == "equals" && args?.size == 1 ->
                (args[0] as? Proxy)?.let { Proxy.getInvocationHandler(it) as? Handler }?.let { it.rec === rec && it.builder == builder } == true
            name == "hashCode" && args.isNullOrEmpty() -> System.identityHashCode(rec)
            name == "toString" && args.isNullOrEmpty() -> rec.toString()
            method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *args.orEmpty())
            args?.size == 1 -> rec.set(propertyName(name), args[0])
            else -> rec.get(propertyName(name), method.genericReturnType, builder)
        }
    }
}

private fun propertyName(accessor: String) =
    accessor.substring(if (accessor.startsWith("is")) 2 else 3).replaceFirstChar { it.lowercaseChar() }

private fun Type.raw(): Class<*> = when (this) {
    is ParameterizedType -> rawType as Class<*>
    is WildcardType -> upperBounds[0].raw()
    is Class<*> -> this
    else -> Any::class.java
}

private fun Type.element(): Class<*> = ((this as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java).raw()

private fun isBuilder(c: Class<*>) = WorkspaceEntity.Builder::class.java.isAssignableFrom(c)

private fun isEntity(c: Class<*>) = isBuilder(c) || WorkspaceEntity::class.java.isAssignableFrom(c)

/** The entity interface of an entity or builder type. */
private fun entityClassOf(c: Class<*>): Class<*> = if (!isBuilder(c)) c else c.genericInterfaces
    .firstNotNullOf { t -> (t as? ParameterizedType)?.takeIf { it.rawType == WorkspaceEntity.Builder::class.java } }
    .actualTypeArguments[0].raw()

private fun Any?.recordOrNull(): EntityRecord? = (this as? Proxy)?.let { Proxy.getInvocationHandler(it) as? Handler }?.rec

private fun normalize(value: Any?): Any? = value.recordOrNull() ?: when (value) {
    is List<*> -> value.map { it.recordOrNull() ?: it }.let { if (it.any { e -> e is EntityRecord }) ArrayList(it.distinct()) else ArrayList(it) }
    is Set<*> -> LinkedHashSet(value)
    else -> value
}

/** Makes [target] point back at [owner], through its own property for [owner]'s type or an "ext:" list. */
private fun link(owner: EntityRecord, target: EntityRecord) {
    val back = target.builderClass.methods.firstOrNull { m ->
        val type = m.genericReturnType
        val c = if (Collection::class.java.isAssignableFrom(type.raw())) type.element() else type.raw()
        m.parameterCount == 0 && m.name.startsWith("get") && !m.isDefault && isEntity(c) && entityClassOf(c).isAssignableFrom(owner.entityClass)
    }
    val key = back?.let { propertyName(it.name) } ?: EntityRecord.extKey(owner.entityClass)
    if (back != null && !Collection::class.java.isAssignableFrom(back.returnType)) target.values[key] = owner
    else target.values[key] = ((target.values[key] as List<*>?).orEmpty() + owner).distinct()
}

/** Reads an extension property of an entity; the value is stored in the owner's record. */
class WorkspaceEntityExtensionDelegate<T> {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: WorkspaceEntity, property: KProperty<*>): T = extension(thisRef, property, false) as T
}

/** Reads and writes an extension property of a builder whose value is a [entityClass] builder (or a list of them). */
class WorkspaceEntityExtensionDelegateMutable<T>(private val entityClass: Class<*>) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: WorkspaceEntity.Builder<*>, property: KProperty<*>): T = extension(thisRef, property, true) as T

    operator fun setValue(thisRef: WorkspaceEntity.Builder<*>, property: KProperty<*>, value: T) {
        val rec = EntityRecord.of(thisRef)
        val children = (value as? List<*> ?: listOfNotNull(value))
        rec.set(EntityRecord.extKey(entityClass), children)
    }
}

private fun extension(owner: Any, property: KProperty<*>, builder: Boolean): Any? {
    val type = property.returnType.javaType
    val isList = Collection::class.java.isAssignableFrom(type.raw())
    val child = entityClassOf(if (isList) type.element() else type.raw())
    val children = EntityRecord.of(owner).get(EntityRecord.extKey(child), if (isList) type else ListOf(type), builder) as List<*>
    return if (isList) children else children.firstOrNull()
}

/** `List<[element]>`, to read a single-valued extension from its "ext:" list. */
private class ListOf(private val element: Type) : ParameterizedType {
    override fun getRawType() = List::class.java
    override fun getActualTypeArguments() = arrayOf(element)
    override fun getOwnerType() = null
}

open class EntityStorageImpl internal constructor(internal val records: LinkedHashMap<Long, EntityRecord> = LinkedHashMap()) : EntityStorage {
    override fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E> =
        records.values.filter { entityClass.isAssignableFrom(it.entityClass) }.asSequence().map { entityClass.cast(it.view(false)) }

    override fun entitiesBySource(sourceFilter: (EntitySource) -> Boolean): Sequence<WorkspaceEntity> =
        records.values.filter { sourceFilter(it.entitySource) }.asSequence().map { it.view(false) as WorkspaceEntity }

    @Suppress("UNCHECKED_CAST")
    override fun <E : WorkspaceEntityWithSymbolicId> resolve(id: SymbolicEntityId<E>): E? =
        entities(WorkspaceEntityWithSymbolicId::class.java).firstOrNull { it.symbolicId == id } as E?

    /** An independent copy of the stored entities. */
    internal fun copyRecords() = EntityRecord.copy(records.values).associateByTo(LinkedHashMap()) { it.id }
}

class MutableEntityStorageImpl internal constructor(records: LinkedHashMap<Long, EntityRecord> = LinkedHashMap()) :
    EntityStorageImpl(records), MutableEntityStorage {

    @Suppress("UNCHECKED_CAST")
    override fun <T : WorkspaceEntity> addEntity(entity: WorkspaceEntity.Builder<T>): T {
        // Nothing checks that the builder's required fields are set, unlike the IDE, which rejects
        // an entity with uninitialized fields when it is added.
        val rec = EntityRecord.of(entity)
        addReachable(rec)
        return records.getValue(rec.id).view(false) as T
    }

    private fun addReachable(rec: EntityRecord) {
        records.putIfAbsent(rec.id, rec)
        rec.refs().filter { it.id !in records }.forEach(::addReachable)
    }

    override fun removeEntity(e: WorkspaceEntity): Boolean {
        val rec = records[EntityRecord.of(e).id] ?: return false
        val gone = HashSet<EntityRecord>()
        fun collect(r: EntityRecord) {
            if (gone.add(r)) records.values.filter { c -> isChild(c, r) }.forEach(::collect)
        }
        collect(rec)
        drop(gone)
        return true
    }

    /** A child points at its parent through a property of its own, or sits in a list property of the parent. */
    private fun isChild(c: EntityRecord, parent: EntityRecord) =
        c.values.any { (k, v) -> !k.startsWith("ext:") && v === parent } ||
            parent.values.any { (k, v) -> !k.startsWith("ext:") && v is List<*> && v.any { it === c } }

    private fun drop(gone: Set<EntityRecord>) {
        gone.forEach { records.remove(it.id) }
        fun isGone(v: Any?) = v is EntityRecord && v in gone
        for (r in records.values) for (entry in r.values.entries) {
            val v = entry.value
            if (isGone(v)) entry.setValue(null)
            if (v is List<*> && v.any(::isGone)) entry.setValue(ArrayList(v.filterNot(::isGone)))
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : WorkspaceEntity, M : WorkspaceEntity.Builder<T>> modifyEntity(clazz: Class<M>, e: T, change: M.() -> Unit): T {
        val rec = records[EntityRecord.of(e).id] ?: error("$e is not in this storage")
        clazz.cast(rec.view(true)).change()
        addReachable(rec)
        return rec.view(false) as T
    }

    override fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage) {
        // Every matching entity is dropped and the matching incoming ones are copied in whole,
        // unlike the IDE, which matches old entities to new ones and keeps the unchanged ones.
        drop(records.values.filter { sourceFilter(it.entitySource) }.toSet())
        val incoming = (replaceWith as EntityStorageImpl).records.values.filter { sourceFilter(it.entitySource) }
        // The copy loses references from incoming entities to entities whose source does not
        // match, while the IDE links them to such entities already in this storage.
        EntityRecord.copy(incoming).forEach { records[it.id] = it }
    }
}
