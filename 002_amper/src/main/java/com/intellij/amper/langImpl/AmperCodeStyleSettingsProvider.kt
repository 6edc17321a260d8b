/*
 * Registers the Amper code style page with the IDE. The platform calls createCustomSettings to
 * attach an AmperCodeStyleSettings to each CodeStyleSettings, and calls createConfigurable when
 * the settings dialog opens. The configurable then builds a tabbed panel for the Amper language
 * with indent, spaces, blank lines, and wrapping tabs.
 */
package com.intellij.amper.langImpl

import com.intellij.amper.AmperBundle
import com.intellij.amper.lang.AmperLanguage
import com.intellij.application.options.CodeStyleAbstractConfigurable
import com.intellij.application.options.CodeStyleAbstractPanel
import com.intellij.application.options.TabbedLanguageCodeStylePanel
import com.intellij.lang.Language
import com.intellij.psi.codeStyle.CodeStyleConfigurable
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider
import com.intellij.psi.codeStyle.CustomCodeStyleSettings

class AmperCodeStyleSettingsProvider : CodeStyleSettingsProvider() {
    override fun createConfigurable(settings: CodeStyleSettings, originalSettings: CodeStyleSettings): CodeStyleConfigurable {
        return object : CodeStyleAbstractConfigurable(settings, originalSettings, AmperBundle.message("settings.display.name")) {
            override fun createPanel(settings: CodeStyleSettings): CodeStyleAbstractPanel {
                // The panel receives the configurable's current settings along with the settings
                // passed to createPanel.
                return object : TabbedLanguageCodeStylePanel(AmperLanguage.INSTANCE, getCurrentSettings(), settings) {
                    /**
                     * The tabs appear in the dialog in the same order as these calls.
                     */
                    override fun initTabs(settings: CodeStyleSettings) {
                        addIndentOptionsTab(settings)
                        addSpacesTab(settings)
                        addBlankLinesTab(settings)
                        addWrappingAndBracesTab(settings)
                    }
                }
            }

            override fun getHelpTopic(): String? {
                return "reference.settingsdialog.codestyle.amper"
            }
        }
    }

    override fun getConfigurableDisplayName(): String? {
        return AmperLanguage.INSTANCE.displayName
    }

    /**
     * Each CodeStyleSettings instance gets its own AmperCodeStyleSettings, which
     * AmperFormattingBuilderModel later reads back through getCustomSettings.
     */
    override fun createCustomSettings(settings: CodeStyleSettings): CustomCodeStyleSettings? {
        return AmperCodeStyleSettings(settings)
    }

    override fun getLanguage(): Language? {
        return AmperLanguage.INSTANCE
    }
}
