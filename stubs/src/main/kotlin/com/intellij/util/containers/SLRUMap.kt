// Stand-in for the IDE host's size-limited cache: the entries used last are kept, up to both queue sizes.
package com.intellij.util.containers

class SLRUMap<K, V>(protectedQueueSize: Int, probationalQueueSize: Int) {
    private val limit = protectedQueueSize + probationalQueueSize
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>) = size > limit
    }

    @Synchronized fun get(key: K): V? = map[key]
    @Synchronized fun put(key: K, value: V) { map[key] = value }
}
