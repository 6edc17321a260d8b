// Stand-in for the IDE host's undoable write commands: the block runs as a write action (no undo here),
// then what its tree edits changed is reformatted.
package com.intellij.openapi.command

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T =
    writeAction { action().also { PsiDocumentManager.getInstance(project).doPostponedOperations() } }
