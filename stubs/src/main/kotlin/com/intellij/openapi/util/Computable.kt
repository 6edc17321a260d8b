// Stand-in for the IDE host's small utility types: conditions, keys, user data and modification trackers.
package com.intellij.openapi.util

fun interface ModificationTracker {
    fun getModificationCount(): Long

    companion object {
        @JvmField val EVER_CHANGED = object : ModificationTracker {
            private var count = 0L
            override fun getModificationCount() = count++
        }
    }
}

open class Key<T>(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic fun <T> create(name: String) = Key<T>(name)
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
    private val data = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }
}

class Ref<T>(private var value: T? = null) {
    fun get(): T? = value
    fun set(value: T?) { this.value = value }
    fun isNull() = value == null

    companion object {
        @JvmStatic fun <T> create(value: T? = null) = Ref(value)
    }
}

fun interface Condition<T> {
    fun value(t: T): Boolean
}
