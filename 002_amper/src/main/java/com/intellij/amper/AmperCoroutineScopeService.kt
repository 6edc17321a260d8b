package com.intellij.amper

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * The platform injects a project-level scope that is cancelled when the project closes.
 */
@Service(Service.Level.PROJECT)
internal class AmperCoroutineScopeService(val scope: CoroutineScope)
