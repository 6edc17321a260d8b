// Stand-in for the IDE host's message bundle: keys from a properties resource, formatted with
// java.text.MessageFormat. A missing key throws.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val pathToBundle: String) {
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, javaClass.classLoader) }

    fun getMessage(key: String, vararg params: Any?): String {
        val pattern = bundle.getString(key)
        return if (params.isEmpty()) pattern.replace("''", "'") else MessageFormat.format(pattern, *params)
    }

    fun containsKey(key: String): Boolean = bundle.containsKey(key)
}
