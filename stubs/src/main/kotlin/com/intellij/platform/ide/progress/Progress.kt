// Stand-in for the IDE host's task progress: background and modal tasks run their block; a modal
// wait on the UI thread keeps running queued UI work.
package com.intellij.platform.ide.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.Edt
import com.intellij.openapi.project.Project
import com.intellij.platform.util.progress.ProgressReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/** Whom a modal task belongs to. */
class ModalTaskOwner private constructor(val project: Project?) {
    companion object {
        @JvmStatic fun guess() = ModalTaskOwner(null)
        @JvmStatic fun project(project: Project) = ModalTaskOwner(project)
    }
}

private fun printTitle(title: String) {
    if (System.getProperty("amper.progress") != null) println("[task] $title")
}

/**
 * No progress indicator is shown and project is ignored, unlike the IDE.
 */
suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    printTitle(title)
    return coroutineScope { kotlinx.coroutines.withContext(ProgressReporter.Key.root()) { action() } }
}

/**
 * The owner is ignored and no modal dialog appears, unlike the IDE.
 */
fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T {
    printTitle(title)
    if (!ApplicationManager.getApplication().isDispatchThread) return runBlocking { action() }
    val result = CoroutineScope(Dispatchers.Default).async { action() }
    Edt.pumpUntil { result.isCompleted }
    return runBlocking { result.await() }
}

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
    runWithModalProgressBlocking(ModalTaskOwner.project(project), title, action)
