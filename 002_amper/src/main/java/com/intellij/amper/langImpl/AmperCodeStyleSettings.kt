/*
 * Holds the Amper-specific formatter options that the IDE stores next to its common code style
 * settings, keyed by the Amper language id. Property alignment is stored as a plain Int taken from
 * the PropertyAlignment ids, and the companion constants repeat those same ids for code that
 * compares integers.
 */
package com.intellij.amper.langImpl

import com.intellij.amper.AmperBundle
import com.intellij.amper.BUNDLE_NAME
import com.intellij.amper.lang.AmperLanguage
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import kotlin.jvm.JvmField
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

/**
 * The container is forced non-null with !!, so passing null throws at construction.
 */
class AmperCodeStyleSettings(container: CodeStyleSettings?) : CustomCodeStyleSettings(AmperLanguage.INSTANCE.id, container!!) {
    @JvmField
    var SPACE_AFTER_EQ: Boolean = true

    @JvmField
    var SPACE_BEFORE_EQ: Boolean = true

    @JvmField
    var PROPERTY_ALIGNMENT: Int = PropertyAlignment.DO_NOT_ALIGN.id

    @CommonCodeStyleSettings.WrapConstant
    @JvmField
    var OBJECT_WRAPPING: Int = CommonCodeStyleSettings.DO_NOT_WRAP

    companion object {
        val DO_NOT_ALIGN_PROPERTY: Int = PropertyAlignment.DO_NOT_ALIGN.id
        val ALIGN_PROPERTY_ON_VALUE: Int = PropertyAlignment.ALIGN_ON_VALUE.id
        val ALIGN_PROPERTY_ON_EQ: Int = PropertyAlignment.ALIGN_ON_EQ.id
    }

    /**
     * Each entry pairs the id kept in PROPERTY_ALIGNMENT with a bundle key, and description looks
     * that key up in AmperBundle on every read instead of caching the text.
     */
    enum class PropertyAlignment(val id: Int, @PropertyKey(resourceBundle = BUNDLE_NAME) private val myKey: String) {
        DO_NOT_ALIGN(0, "formatter.align.properties.none"),
        ALIGN_ON_VALUE(1, "formatter.align.properties.on.value"),
        ALIGN_ON_EQ(2, "formatter.align.properties.on.eq");

        val description: @Nls String
            get() = AmperBundle.message(myKey)
    }
}
