// Stand-in for the IDE host's path and matching helpers.
package com.intellij.util

object PathUtil {
    @JvmStatic fun toSystemIndependentName(path: String?): String = path.orEmpty().replace('\\', '/')
}

/** Per-match scratch data handed along a pattern check. */
class ProcessingContext {
    private val map = HashMap<Any, Any?>()
    fun get(key: Any): Any? = map[key]
    fun put(key: Any, value: Any?) { map[key] = value }
}
