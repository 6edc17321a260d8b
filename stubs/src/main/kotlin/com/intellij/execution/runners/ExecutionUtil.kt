// Stand-in for the IDE host's way of running a configuration: a project task runner that takes the
// configuration makes its execution environment, else the default runner runs it as it is.
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.task.ExecuteRunConfigurationTask
import com.intellij.task.ProjectTaskRunner

object ExecutionUtil {
    /** The exit code of the configuration's process, null when nothing ran. */
    @JvmStatic
    fun runConfiguration(configuration: RunnerAndConfigurationSettings, executor: Executor): Int? {
        val project = configuration.configuration.project
        val task = ExecuteRunConfigurationTask(configuration.configuration)
        val environment = ProjectTaskRunner.EP_NAME.extensionList.firstOrNull { it.canRun(project, task, null) }
            ?.createExecutionEnvironment(project, task, executor)
            ?: ExecutionEnvironment(executor, ProgramRunner.getRunner(executor.id, configuration.configuration) ?: return null, configuration, project)
        return environment.runner.execute(environment)
    }
}
