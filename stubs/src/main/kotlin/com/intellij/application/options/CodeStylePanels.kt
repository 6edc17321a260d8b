// Stand-in for the IDE host's code style settings page: a configurable whose panel has tabs, each
// listing the options the language's `langCodeStyleSettingsProvider` shows on it (no UI is drawn).
package com.intellij.application.options

import com.intellij.lang.Language
import com.intellij.psi.codeStyle.CodeStyleConfigurable
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider.SettingsType

abstract class CodeStyleAbstractConfigurable(
    private val settings: CodeStyleSettings,
    private val cloneSettings: CodeStyleSettings,
    val displayName: String,
) : CodeStyleConfigurable {
    val panel: CodeStyleAbstractPanel by lazy { createPanel(cloneSettings) }

    abstract fun createPanel(settings: CodeStyleSettings): CodeStyleAbstractPanel
    open fun getHelpTopic(): String? = null
    fun getCurrentSettings(): CodeStyleSettings = settings
}

abstract class CodeStyleAbstractPanel(val settings: CodeStyleSettings)

abstract class TabbedLanguageCodeStylePanel(
    private val language: Language,
    currentSettings: CodeStyleSettings,
    settings: CodeStyleSettings,
) : CodeStyleAbstractPanel(settings) {
    /** Per tab, the field names of the options shown, each with the custom settings class holding it (null: common settings). */
    val tabs: Map<SettingsType, List<Pair<Class<out CustomCodeStyleSettings>?, String>>> by lazy { initTabs(settings); shown }
    private val shown = LinkedHashMap<SettingsType, List<Pair<Class<out CustomCodeStyleSettings>?, String>>>()

    protected open fun initTabs(settings: CodeStyleSettings) = SettingsType.entries.forEach(::addTab)

    /**
     * The settings argument is ignored in this stub: each of these add methods only records which
     * options the language's provider shows on that tab, while the host's panel builds an editor
     * tab around those settings.
     */
    protected fun addIndentOptionsTab(settings: CodeStyleSettings) = addTab(SettingsType.INDENT_SETTINGS)
    protected fun addSpacesTab(settings: CodeStyleSettings) = addTab(SettingsType.SPACING_SETTINGS)
    protected fun addBlankLinesTab(settings: CodeStyleSettings) = addTab(SettingsType.BLANK_LINES_SETTINGS)
    protected fun addWrappingAndBracesTab(settings: CodeStyleSettings) = addTab(SettingsType.WRAPPING_AND_BRACES_SETTINGS)

    private fun addTab(type: SettingsType) {
        val list = ArrayList<Pair<Class<out CustomCodeStyleSettings>?, String>>()
        LanguageCodeStyleSettingsProvider.forLanguage(language)?.customizeSettings(object : CodeStyleSettingsCustomizable {
            override fun showStandardOptions(vararg optionNames: String) = optionNames.forEach { list += null to it }
            override fun showCustomOption(settingsClass: Class<out CustomCodeStyleSettings>, fieldName: String, title: String, groupName: String?, vararg options: Any) {
                list += settingsClass to fieldName
            }
        }, type)
        shown[type] = list
    }
}
