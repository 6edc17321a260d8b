/*
 * Supplies the plug-in's localized strings: message looks up a key in the messages.AmperBundle
 * resource bundle and fills in the given parameters.
 */
package com.intellij.amper

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

const val BUNDLE_NAME = "messages.AmperBundle"

internal object AmperBundle : DynamicBundle(BUNDLE_NAME) {

    @Nls
    fun message(
        @PropertyKey(resourceBundle = BUNDLE_NAME)
        key: String,
        vararg params: Any,
    ): String {
        return getMessage(key, *params)
    }
}
