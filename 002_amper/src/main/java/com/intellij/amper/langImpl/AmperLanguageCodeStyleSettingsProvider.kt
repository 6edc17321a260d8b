/*
 * Supplies the Amper code style defaults and chooses which options appear on each tab of the code
 * style page. The custom options shown are the fields the formatter reads: the two '=' flags feed
 * the spacing builder, and OBJECT_WRAPPING and PROPERTY_ALIGNMENT drive how AmperBlock wraps and
 * aligns elements between braces.
 */
package com.intellij.amper.langImpl

import com.intellij.amper.AmperBundle
import com.intellij.amper.lang.AmperLanguage
import com.intellij.lang.Language
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider

/**
 * The defaults of the Amper code style (an indent of two spaces) and the options each tab of its
 * settings page shows.
 */
class AmperLanguageCodeStyleSettingsProvider : LanguageCodeStyleSettingsProvider() {
    override fun getLanguage(): Language = AmperLanguage.INSTANCE

    override fun customizeDefaults(commonSettings: CommonCodeStyleSettings, indentOptions: CommonCodeStyleSettings.IndentOptions) {
        indentOptions.INDENT_SIZE = 2
    }

    override fun customizeSettings(consumer: CodeStyleSettingsCustomizable, settingsType: SettingsType) {
        val custom = AmperCodeStyleSettings::class.java
        // Options are named by strings, which must equal the field names in AmperCodeStyleSettings
        // or CommonCodeStyleSettings. Tabs not listed show no extra options.
        when (settingsType) {
            SettingsType.INDENT_SETTINGS -> consumer.showStandardOptions("INDENT_SIZE")
            SettingsType.SPACING_SETTINGS -> {
                consumer.showCustomOption(custom, "SPACE_BEFORE_EQ", AmperBundle.message("formatter.space.before.eq"), null)
                consumer.showCustomOption(custom, "SPACE_AFTER_EQ", AmperBundle.message("formatter.space.after.eq"), null)
            }
            SettingsType.BLANK_LINES_SETTINGS -> consumer.showStandardOptions("KEEP_BLANK_LINES_IN_CODE")
            SettingsType.WRAPPING_AND_BRACES_SETTINGS -> {
                consumer.showStandardOptions("RIGHT_MARGIN", "KEEP_LINE_BREAKS")
                val group = AmperBundle.message("formatter.objects")
                consumer.showCustomOption(custom, "OBJECT_WRAPPING", group, null)
                // A drop-down whose labels and stored ids both come from PropertyAlignment entries
                // in the same order, so the i-th label stores the i-th id. It shares the objects
                // group with the wrapping option.
                consumer.showCustomOption(custom, "PROPERTY_ALIGNMENT", AmperBundle.message("formatter.align.properties"), group,
                    AmperCodeStyleSettings.PropertyAlignment.entries.map { it.description }.toTypedArray(),
                    AmperCodeStyleSettings.PropertyAlignment.entries.map { it.id }.toIntArray())
            }
        }
    }
}
