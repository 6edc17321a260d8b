// Stand-in for the IDE host's base of external-system tasks.
package com.intellij.openapi.externalSystem.service.internal

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.project.Project

abstract class AbstractExternalSystemTask(
    val externalSystemId: ProjectSystemId,
    type: ExternalSystemTaskType,
    val ideProject: Project,
    val externalProjectPath: String,
) : ExternalSystemTask {
    override val id: ExternalSystemTaskId = ExternalSystemTaskId.create(externalSystemId, type, ideProject)

    protected abstract fun doExecute()
    protected abstract fun doCancel(): Boolean

    /**
     * Unlike the IDE host, no task state, listeners or error capture surround doExecute here.
     */
    override fun execute() = doExecute()
    override fun cancel(): Boolean = doCancel()
}
