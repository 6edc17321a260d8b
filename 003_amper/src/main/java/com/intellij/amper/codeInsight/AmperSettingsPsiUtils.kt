package com.intellij.amper.codeInsight

import org.jetbrains.amper.frontend.api.Trace
import org.jetbrains.amper.frontend.tree.TreeValue

/** A `settings` or `test-settings` property, qualified (`settings@jvm`) or not. */
val PropertyWrapper.isSettings: Boolean get() = name?.substringBefore('@') in setOf("settings", "test-settings")

/** The values the traced value takes precedence over, the nearest first. */
fun Trace.getPrecedingValuesSequence(): Sequence<TreeValue<*>> = generateSequence(precedingValue) { it.trace.precedingValue }
