// Stand-in for the IDE host's code style: the settings of a project (common settings per language
// with the defaults its `langCodeStyleSettingsProvider` gives, and the custom settings objects that
// `codeStyleSettingsProvider`s create), the providers, and the manager that reformats through the
// language's registered formatter (`lang.formatter`).
package com.intellij.psi.codeStyle

import com.intellij.formatting.FormatterEngine
import com.intellij.formatting.FormattingContext
import com.intellij.formatting.FormattingModelBuilder
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.util.concurrent.ConcurrentHashMap

open class CodeStyleSettings {
    private val custom = ConcurrentHashMap<Class<*>, CustomCodeStyleSettings>()
    private val common = ConcurrentHashMap<Language, CommonCodeStyleSettings>()

    init {
        for (provider in CodeStyleSettingsProvider.EP_NAME.extensionList + LanguageCodeStyleSettingsProvider.EP_NAME.extensionList) {
            provider.createCustomSettings(this)?.let { custom[it.javaClass] = it }
        }
    }

    fun <T : CustomCodeStyleSettings> getCustomSettings(aClass: Class<T>): T = aClass.cast(custom[aClass])

    fun getCommonSettings(language: Language): CommonCodeStyleSettings = common.getOrPut(language) {
        CommonCodeStyleSettings(language).also { LanguageCodeStyleSettingsProvider.forLanguage(language)?.customizeDefaults(it, it.indentOptions) }
    }
}

open class CommonCodeStyleSettings(val language: Language) {
    @JvmField var RIGHT_MARGIN = 120
    @JvmField var KEEP_LINE_BREAKS = true
    @JvmField var KEEP_BLANK_LINES_IN_CODE = 2
    val indentOptions = IndentOptions()

    class IndentOptions {
        @JvmField var INDENT_SIZE = 4
        @JvmField var CONTINUATION_INDENT_SIZE = 8
    }

    /** Marks an Int setting holding one of the wrap constants below. */
    annotation class WrapConstant

    companion object {
        const val DO_NOT_WRAP = 0
        const val WRAP_AS_NEEDED = 1
        const val WRAP_ALWAYS = 2
        const val WRAP_ON_EVERY_ITEM = 4
    }
}

abstract class CustomCodeStyleSettings(val tagName: String, val container: CodeStyleSettings)

abstract class CodeStyleSettingsProvider {
    open fun createCustomSettings(settings: CodeStyleSettings): CustomCodeStyleSettings? = null
    open fun createConfigurable(settings: CodeStyleSettings, originalSettings: CodeStyleSettings): CodeStyleConfigurable? = null
    open fun getConfigurableDisplayName(): String? = getLanguage()?.displayName
    open fun getLanguage(): Language? = null

    companion object {
        val EP_NAME = ExtensionPointName<CodeStyleSettingsProvider>("com.intellij.codeStyleSettingsProvider")
    }
}

/** A language's defaults and the options its settings page shows on each tab. */
abstract class LanguageCodeStyleSettingsProvider : CodeStyleSettingsProvider() {
    abstract override fun getLanguage(): Language
    open fun customizeDefaults(commonSettings: CommonCodeStyleSettings, indentOptions: CommonCodeStyleSettings.IndentOptions) {}
    open fun customizeSettings(consumer: CodeStyleSettingsCustomizable, settingsType: SettingsType) {}

    enum class SettingsType { INDENT_SETTINGS, SPACING_SETTINGS, BLANK_LINES_SETTINGS, WRAPPING_AND_BRACES_SETTINGS }

    companion object {
        val EP_NAME = ExtensionPointName<LanguageCodeStyleSettingsProvider>("com.intellij.langCodeStyleSettingsProvider")

        @JvmStatic fun forLanguage(language: Language) = EP_NAME.extensionList.firstOrNull { it.getLanguage() == language }
    }
}

/** Receives the options a settings page shows: fields of the common settings or of a custom settings class. */
interface CodeStyleSettingsCustomizable {
    fun showStandardOptions(vararg optionNames: String)
    fun showCustomOption(settingsClass: Class<out CustomCodeStyleSettings>, fieldName: String, title: String, groupName: String?, vararg options: Any)
}

interface CodeStyleConfigurable

object CodeStyle {
    @JvmStatic fun getSettings(project: Project): CodeStyleSettings = project.service<ProjectCodeStyleSettings>().settings
    @JvmStatic fun getSettings(file: PsiFile): CodeStyleSettings = getSettings(file.project)
}

/** The code style settings of one project. */
class ProjectCodeStyleSettings {
    val settings = CodeStyleSettings()
}

open class CodeStyleManager(private val project: Project) {
    /** Lays out the whitespace in [element] anew with the formatter of its file's language; other files stay as they are. */
    fun reformat(element: PsiElement): PsiElement {
        val range = element.textRange
        reformatText(element.containingFile, range.startOffset, range.endOffset)
        return element
    }

    /** Lays out anew the whitespace of the lines from [startOffset] to [endOffset] of [file]. */
    fun reformatText(file: PsiFile, startOffset: Int, endOffset: Int) {
        val builder = FORMATTERS.forLanguage(file.language) ?: return
        val settings = CodeStyle.getSettings(file)
        val model = builder.createModel(FormattingContext.create(file, settings))
        FormatterEngine.format(file, model.getRootBlock(), com.intellij.openapi.util.TextRange(startOffset, endOffset), settings.getCommonSettings(file.language))
    }

    companion object {
        private val FORMATTERS = LanguageExtension<FormattingModelBuilder>("com.intellij.lang.formatter")

        @JvmStatic fun getInstance(project: Project): CodeStyleManager = project.service()
    }
}
