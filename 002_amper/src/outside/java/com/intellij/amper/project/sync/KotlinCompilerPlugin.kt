/*
 * Pairs a Kotlin compiler plugin id with its name-value options, and names the parcelize and
 * kotlinx serialization plugin ids.
 */
package com.intellij.amper.project.sync

/**
 * Represents a Kotlin compiler plugin with its options.
 */
internal data class KotlinCompilerPlugin(
    val id: String,
    val options: List<Option>,
) {
    /**
     * Options sit in a list, so order and repeated names are kept as given.
     */
    data class Option(
        val name: String,
        val value: String,
    )

    companion object {
        val KOTLIN_PARCELIZE_ID = "org.jetbrains.kotlin.parcelize"
        val KOTLINX_SERIALIZATION_ID = "org.jetbrains.kotlinx.serialization"
    }
}
