package com.intellij.amper

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * The platform injects a project-level scope that is cancelled when the project closes.
 */
@Service(Service.Level.PROJECT)
internal class AmperCoroutineScopeService(val scope: CoroutineScope)

/** The scope for the plug-in's background work in this project, cancelled when the project closes. */
fun Project.amperCoroutineScope(): CoroutineScope = service<AmperCoroutineScopeService>().scope
