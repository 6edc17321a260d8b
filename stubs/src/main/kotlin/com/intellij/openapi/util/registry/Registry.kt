// Stand-in for the IDE host's registry: keys declared in plugin.xml (`registryKey`), overridden by
// a system property of the same name.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.PluginDescriptors

object Registry {
    @JvmStatic
    fun `is`(key: String): Boolean = stringValue(key).toBoolean()

    @JvmStatic
    fun stringValue(key: String): String = System.getProperty(key)
        ?: PluginDescriptors.byName("com.intellij.registryKey").firstOrNull { it.attributes["key"] == key }?.attributes?.get("defaultValue")
        ?: throw java.util.MissingResourceException("Registry key $key is not defined", "Registry", key)

    @JvmStatic
    fun get(key: String): RegistryValue = RegistryValue(key)
}

/** A key whose value, once set, is read back by the registry (as the system property of its name). */
class RegistryValue internal constructor(private val key: String) {
    fun setValue(value: Boolean) {
        System.setProperty(key, value.toString())
    }
}
