// Stand-in for the IDE host's external-system helpers: an execution environment for a run of the
// system's tasks, made from the configuration type registered for the system.
package com.intellij.openapi.externalSystem.util

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.externalSystem.service.execution.AbstractExternalSystemTaskConfigurationType
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.project.Project

object ExternalSystemUtil {
    @JvmStatic
    fun createExecutionEnvironment(project: Project, externalSystemId: ProjectSystemId, taskSettings: ExternalSystemTaskExecutionSettings, executorId: String): ExecutionEnvironment? {
        val executor = DefaultRunExecutor.getRunExecutorInstance().takeIf { it.id == executorId } ?: return null
        val type = ConfigurationType.CONFIGURATION_TYPE_EP.extensionList
            .filterIsInstance<AbstractExternalSystemTaskConfigurationType>().firstOrNull { it.externalSystemId.id == externalSystemId.id } ?: return null
        val settings = RunManager.getInstance(project).createConfiguration(taskSettings.executionName.orEmpty(), type.factory)
        val configuration = settings.configuration as ExternalSystemRunConfiguration
        configuration.settings = taskSettings
        return ExecutionEnvironment(executor, ProgramRunner.getRunner(executorId, configuration) ?: return null, settings, project)
    }

    /** Refreshes the projects of a system; no external system runs here, so the request is printed. */
    @JvmStatic
    fun refreshProjects(spec: com.intellij.openapi.externalSystem.importing.ImportSpecBuilder) =
        println("${spec.systemId.readableName}: refresh the projects of ${spec.project.name}")
}
