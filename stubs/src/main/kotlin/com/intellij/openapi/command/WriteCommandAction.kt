// Stand-in for the IDE host's undoable write commands: the block runs as a write action (no undo here).
package com.intellij.openapi.command

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T = writeAction(action)
