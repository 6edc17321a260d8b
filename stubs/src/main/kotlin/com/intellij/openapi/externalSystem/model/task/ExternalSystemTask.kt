// Stand-in for the IDE host's external-system tasks.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import java.util.concurrent.atomic.AtomicLong

enum class ExternalSystemTaskType { RESOLVE_PROJECT, EXECUTE_TASK, REFRESH_TASKS_LIST }

data class ExternalSystemTaskId(val projectSystemId: ProjectSystemId, val type: ExternalSystemTaskType, val id: Long) {
    companion object {
        private val counter = AtomicLong()

        /**
         * The project argument is ignored here, unlike the IDE host, whose task id also records
         * the project.
         */
        @JvmStatic
        fun create(systemId: ProjectSystemId, type: ExternalSystemTaskType, project: Project) =
            ExternalSystemTaskId(systemId, type, counter.incrementAndGet())
    }
}

interface ExternalSystemTask {
    val id: ExternalSystemTaskId
    fun execute()
    fun cancel(): Boolean
}

interface ExternalSystemTaskNotificationListener {
    companion object {
        @JvmField val NULL_OBJECT: ExternalSystemTaskNotificationListener = object : ExternalSystemTaskNotificationListener {}
    }
}
