@file:JvmName("AmperProjectManagerKt")

package com.intellij.amper.project

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/**
 * Emits the current value to each new collector, then every later change.
 */
fun Project.isAmperProject(): StateFlow<Boolean> {
  return AmperProjectManager.getInstance(this).isAmperProjectFlow
}

/**
 * True when the project is linked as a standalone Amper project (not a Gradle-based one).
 */
val Project.isStandaloneAmperProject: Boolean
  get() = AmperProjectManager.getInstance(this).isAmperProject
