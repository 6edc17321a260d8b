/*
 * Provides the Amper external-system run configuration type, whose factory creates
 * AmperRunConfiguration. That configuration's state starts the project's `amper` wrapper as an OS
 * process, with the stored task names as arguments. Producers fill in the task names, for example
 * `run`, `-m`, `<module>`, and each name is passed as a separate argument, not through a shell.
 */
package com.intellij.amper.externalSystem

import com.intellij.amper.AmperConstants
import com.intellij.amper.amperWrapperPath
import com.intellij.execution.DefaultExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.RunProfileState
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.execution.AbstractExternalSystemTaskConfigurationType
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.project.Project
import java.nio.file.Path

/**
 * Runs the `amper` command line with the task names of its settings as arguments.
 */
class AmperRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) :
    ExternalSystemRunConfiguration(AmperConstants.systemId, project, factory, name) {

    // The wrapper of the project root, run there.
    override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState = RunProfileState { _, _ ->
        val root = Path.of(project.basePath!!)
        // The wrapper path is resolved against the project base path, and that path is also the
        // working directory. basePath must be non-null, or `!!` throws when the state runs.
        DefaultExecutionResult(OSProcessHandler(GeneralCommandLine(root.amperWrapperPath().toString(), *settings.taskNames.toTypedArray()).withWorkingDirectory(root)))
    }
}

class AmperGenericConfigurationType : AbstractExternalSystemTaskConfigurationType(AmperConstants.systemId) {
    /**
     * Whatever system id is passed in, this type always creates an AmperRunConfiguration.
     */
    override fun doCreateConfiguration(
        externalSystemId: ProjectSystemId,
        project: Project,
        factory: ConfigurationFactory,
        name: String,
    ): ExternalSystemRunConfiguration = AmperRunConfiguration(project, factory, name)
}
