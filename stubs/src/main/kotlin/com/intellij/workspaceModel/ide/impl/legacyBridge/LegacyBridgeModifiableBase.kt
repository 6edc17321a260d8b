// Stand-in for the IDE host's serializer of library and module components to XML text.
package com.intellij.workspaceModel.ide.impl.legacyBridge

import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties

object LegacyBridgeModifiableBase {
    /** `<rootName a="1" b="x"><nested c="2" /></rootName>`: simple public properties as attributes, others as child elements. */
    @JvmStatic
    fun serializeComponentAsString(rootName: String, component: Any?): String? = component?.let { element(rootName, it) }

    private fun element(name: String, value: Any): String {
        val attributes = StringBuilder()
        val children = StringBuilder()
        for (property in value::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }.sortedBy { it.name }) {
            val v = property.getter.call(value) ?: continue
            if (v is String || v is Number || v is Boolean || v is Enum<*>) attributes.append(" ${property.name}=\"${escape(v.toString())}\"")
            else children.append(element(property.name, v))
        }
        return if (children.isEmpty()) "<$name$attributes />" else "<$name$attributes>$children</$name>"
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
