// Stand-in for the IDE host's action manager: the actions registered in `<actions>` blocks of
// plugin.xml, created once by id with their text.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.PluginDescriptors
import java.util.concurrent.ConcurrentHashMap

class ActionManager private constructor() {
    /** Created actions by id; an id without a descriptor maps to nothing, as computeIfAbsent stores no null. */
    private val actions = ConcurrentHashMap<String, AnAction?>()

    fun getAction(id: String): AnAction? = actions.computeIfAbsent(id) {
        val descriptor = PluginDescriptors.byName("actions.action").firstOrNull { it.attributes["id"] == id } ?: return@computeIfAbsent null
        (PluginDescriptors.instantiate(descriptor.attributes.getValue("class")) as AnAction)
            .apply { templatePresentation.text = descriptor.attributes["text"] }
    }

    companion object {
        private val instance = ActionManager()

        @JvmStatic
        fun getInstance(): ActionManager = instance
    }
}
