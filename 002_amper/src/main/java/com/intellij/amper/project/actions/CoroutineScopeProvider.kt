/*
 * Project-level service that supplies the scope for the actions' background coroutines.
 */
package com.intellij.amper.project.actions

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
internal class CoroutineScopeProvider(val cs: CoroutineScope)
