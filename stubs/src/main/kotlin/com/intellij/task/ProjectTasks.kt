// Stand-in for the IDE host's project tasks: build and run requests, and the task runners
// registered in plugin.xml (`projectTaskRunner`) that carry them out.
package com.intellij.task

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise

interface ProjectTask

class ModuleBuildTask(val module: Module) : ProjectTask

class ExecuteRunConfigurationTask(val runProfile: RunProfile) : ProjectTask

class ProjectTaskContext(val sessionId: Any? = null)

abstract class ProjectTaskRunner {
    interface Result {
        val hasErrors: Boolean
    }

    abstract fun canRun(projectTask: ProjectTask): Boolean
    open fun canRun(project: Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean = canRun(projectTask)
    abstract fun run(project: Project, context: ProjectTaskContext, vararg tasks: ProjectTask): Promise<Result>
    open fun createExecutionEnvironment(project: Project, task: ExecuteRunConfigurationTask, executor: Executor?): ExecutionEnvironment? = null
    open fun createExecutionEnvironment(project: Project, vararg tasks: ProjectTask): ExecutionEnvironment? = null

    companion object {
        @JvmField val EP_NAME = ExtensionPointName<ProjectTaskRunner>("com.intellij.projectTaskRunner")
    }
}

/**
 * The IntelliJ Platform also has an ABORTED result, and its Result reports isAborted as well; this
 * stub has neither.
 */
enum class TaskRunnerResults(override val hasErrors: Boolean) : ProjectTaskRunner.Result {
    SUCCESS(false), FAILURE(true)
}
