package com.intellij.amper

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * The project-lifetime scope of [AmperCoroutineScopeService], cancelled when the project closes.
 */
fun Project.amperCoroutineScope(): CoroutineScope = service<AmperCoroutineScopeService>().scope

@JvmName("amperCoroutineScopeOf")
fun amperCoroutineScope(project: Project): CoroutineScope = project.amperCoroutineScope()
