/*
 * Declares the editor color keys for highlighting Amper YAML elements, each registered under a
 * prefixed name with a fallback style. Most keys fall back to a platform default color. The three
 * dependency kinds fall back to the DEPENDENCY key declared here, so they take its style unless a
 * color scheme sets them separately.
 */
package com.intellij.amper.codeInsight.yaml

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey

class AmperYamlTextAttributeKeys {
    companion object {

        val BOOLEAN: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("boolean"),
            DefaultLanguageHighlighterColors.KEYWORD
        )

        /**
         * Must stay above the three dependency-kind keys, which read it as their fallback while
         * the companion object initializes; declared after them, it would not yet be set.
         */
        val DEPENDENCY: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("dependency"),
            DefaultLanguageHighlighterColors.IDENTIFIER
        )

        val MAIN_CLASS: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("mainClass"),
            DefaultLanguageHighlighterColors.CLASS_NAME
        )

        val ENUM: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("enum"),
            DefaultLanguageHighlighterColors.CONSTANT
        )

        val NULL: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("null"),
            DefaultLanguageHighlighterColors.KEYWORD
        )

        val NUMBER: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("number"),
            DefaultLanguageHighlighterColors.NUMBER
        )

        val PLUGIN_SETTINGS_CLASS: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("pluginSettingsClass"),
            DefaultLanguageHighlighterColors.INTERFACE_NAME
        )

        val REFERENCE: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("reference"),
            DefaultLanguageHighlighterColors.INSTANCE_FIELD
        )

        val TASK_ACTION: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("taskAction"),
            DefaultLanguageHighlighterColors.FUNCTION_DECLARATION
        )

        // Dependency kinds fall back to the generic dependency style
        val CATALOG_DEPENDENCY: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("catalogDependency"),
            DEPENDENCY
        )

        val MAVEN_DEPENDENCY: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("mavenDependency"),
            DEPENDENCY
        )

        val MODULE_DEPENDENCY: TextAttributesKey = TextAttributesKey.createTextAttributesKey(
            asKey("moduleDependency"),
            DEPENDENCY
        )

        /**
         * Each key name is this prefix plus the short name, so asKey("enum") gives
         * "com.intellij.amper.enum". Being const, it is inlined, which lets the keys above use it
         * during initialization even though it is declared after them.
         */
        private const val NAME_PREFIX = "com.intellij.amper."

        private fun asKey(name: String): String = NAME_PREFIX + name
    }
}
