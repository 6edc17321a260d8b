/*
 * Gives the process handler a task object that does no work of its own. Cancelling it calls the
 * supplied callback and returns that callback's result as the cancel outcome.
 */
package com.intellij.amper.project.sync

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.service.internal.AbstractExternalSystemTask
import com.intellij.openapi.project.Project

@Suppress("UnstableApiUsage")
internal class AmperExternalSystemStubTask(
    project: Project,
    private val cancelAction: () -> Boolean,
    systemId: ProjectSystemId,
    type: ExternalSystemTaskType,
    projectPath: String
) : AbstractExternalSystemTask(systemId, type, project, projectPath) {

    /**
     * There is nothing to execute, because output is pushed in through the handler.
     */
    override fun doExecute() {
        // no-op
    }

    override fun doCancel(): Boolean {
        return cancelAction.invoke()
    }
}
