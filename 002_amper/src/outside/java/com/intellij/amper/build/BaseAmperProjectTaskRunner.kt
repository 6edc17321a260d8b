/*
 * Builds Amper modules for one platform by running the project's Amper wrapper as an external
 * process, once per module task. canRun accepts only module build tasks whose workspace module
 * comes from Amper and targets the subclass's platform. run turns those modules into AmperTasks
 * through the abstract amperTasks hook and hands them to the companion. The companion starts the
 * work on a project coroutine scope and runs the tasks one after another under background
 * progress. It streams each process's output into the Build view, then refreshes the virtual file
 * system and completes the returned promise.
 */
package com.intellij.amper.build

import com.intellij.amper.AmperBundle
import com.intellij.amper.AmperConstants
import com.intellij.amper.amperModuleTaskName
import com.intellij.amper.amperWrapperFileName
import com.intellij.amper.project.entities.AmperEntitySource
import com.intellij.amper.project.sync.isForSinglePlatform
import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import com.intellij.task.TaskRunnerResults
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * A base class for project task runners that build Amper modules for a single platform.
 */
abstract class BaseAmperProjectTaskRunner : ProjectTaskRunner() {
    /**
     * Platform identifier that canRun checks against each module through isForSinglePlatform.
     */
    abstract val platform: String

    /**
     * Maps module names, in request order, to the Amper tasks to run; the build uses each task's
     * moduleName and amperTaskName.
     */
    abstract fun amperTasks(moduleNames: List<String>): Collection<AmperTask>

    /**
     * Passes only the module names on, so subclasses never see the ModuleBuildTask objects
     * themselves.
     */
    private fun toAmperTasks(moduleBuildTasks: List<ModuleBuildTask>): Collection<AmperTask> {
        val moduleNames = moduleBuildTasks.map { it.module.name }
        val amperTasks = amperTasks(moduleNames)
        return amperTasks
    }

    // Only the project-aware overload below decides whether a task can run.
    override fun canRun(projectTask: ProjectTask): Boolean {
        return false
    }

    /**
     * Looks up the module by name in the current workspace snapshot. A module missing from the
     * snapshot, or any task that is not a ModuleBuildTask, is rejected.
     */
    override fun canRun(project: Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean {
        when (projectTask) {
            is ModuleBuildTask -> {
                val storage = WorkspaceModel.getInstance(project).currentSnapshot
                val module = storage.resolve(ModuleId(projectTask.module.name)) ?: return false
                return (module.entitySource is AmperEntitySource)
                        && module.isForSinglePlatform(platform)
            }
            else -> return false
        }
    }

    override fun run(
        project: Project,
        context: ProjectTaskContext,
        vararg tasks: ProjectTask,
    ): Promise<ProjectTaskRunner.Result> {
        // Tasks of other kinds are dropped here without notice, so they never reach the Amper
        // wrapper.
        val moduleBuildTasks = tasks.filterIsInstance<ModuleBuildTask>()
        val amperTasks = toAmperTasks(moduleBuildTasks)
        // A null session id becomes 0, and that value is later set on every per-task execution
        // environment.
        val executionId = (context.sessionId as Long?) ?: 0L
        return runAmperTasksPromise(project, amperTasks, executionId)
    }

    /**
     * Only a request holding exactly one ModuleBuildTask gets an environment; an empty request, or
     * one with several tasks, returns null.
     */
    override fun createExecutionEnvironment(project: Project, vararg tasks: ProjectTask): ExecutionEnvironment? {
        if (tasks.isEmpty()) return null
        if (tasks.size == 1 && tasks[0] is ModuleBuildTask) {
            return doCreateExecutionEnvironment(project, tasks[0] as ModuleBuildTask)
        }
        return null
    }

    private fun doCreateExecutionEnvironment(project: Project, moduleBuildTask: ModuleBuildTask): ExecutionEnvironment? {
        // The platform's default environment wins; the Amper external-system environment is built
        // only when the base class yields null.
        val environment = super.createExecutionEnvironment(project, moduleBuildTask)
        if (environment != null) return environment
        val amperTasks = toAmperTasks(listOf(moduleBuildTask))
        return Companion.doCreateExecutionEnvironment(project, amperTasks)
    }

    companion object {

        /**
         * Returns at once with an unfinished promise, which the coroutine completes with SUCCESS,
         * FAILURE or the thrown error.
         */
        fun runAmperTasksPromise(
            project: Project,
            amperTasks: Collection<AmperTask>,
            executionId: Long,
        ): AsyncPromise<ProjectTaskRunner.Result> {
            val cs = project.service<AmperCoroutineScopeService>().coroutineScope
            val promise = AsyncPromise<ProjectTaskRunner.Result>()
            cs.launch {
                try {
                    val successfulBuild = runAmperTasks(project, amperTasks, executionId)
                    // A build that runs but ends with a non-zero exit code resolves as FAILURE
                    // rather than as an error.
                    promise.setResult(if (successfulBuild) TaskRunnerResults.SUCCESS else TaskRunnerResults.FAILURE)
                } catch (t: Throwable) {
                    // A wrapper that cannot start, or missing run settings, rejects the promise.
                    promise.setError(t)
                }
            }
            return promise
        }

        /**
         * The blocking build runs inside the background-progress block. A synchronous VFS refresh
         * under a write action follows, so files the wrapper wrote show up in the IDE even when
         * the build failed.
         */
        suspend fun runAmperTasks(
            project: Project,
            tasks: Collection<AmperTask>,
            executionId: Long,
        ): Boolean = withBackgroundProgress(project, AmperBundle.message("build.progress")) {
            val result = doRunAmperTasksBlocking(project, tasks, executionId)
            writeAction {
                VirtualFileManager.getInstance().syncRefresh()
            }
            result
        }

        @RequiresBackgroundThread
        private fun doRunAmperTasksBlocking(
            project: Project,
            tasks: Collection<AmperTask>,
            executionId: Long,
        ): Boolean {
            // An empty task list counts as a failed build, so run reports FAILURE for a request
            // that had no module tasks.
            if (tasks.isEmpty()) return false

            val workingDir = project.basePath
            // Without a project base path there is no directory to locate the wrapper in or to run
            // it from.
            if (workingDir.isNullOrEmpty()) return false
            val amperWrapperFileName = amperWrapperFileName()
            val amperWrapperPath: Path = Path.of(workingDir, amperWrapperFileName)

            // The wrapper must sit directly in the project base directory; otherwise only a
            // warning is logged and the build reports failure.
            if (!Files.exists(amperWrapperPath)) {
                LOG.warn("$amperWrapperFileName not found")
                return false
            }

            // Every task runs in turn even after an earlier one fails. With exit codes 0 and 1,
            // for example, both processes run and the result is false.
            val outputResults = tasks.map { doRunAmperTask(project, it, workingDir, amperWrapperPath, executionId) }
            return outputResults.all { it.exitCode == 0 }
        }

        private fun doRunAmperTask(
            project: Project,
            task: AmperTask,
            workingDir: String,
            amperWrapperPath: Path,
            executionId: Long,
        ): ProcessOutput {

            val viewManager = project.service<BuildViewManager>()

            val moduleName = task.moduleName
            val amperTaskName = task.amperTaskName
            // The module name plus the current time serves as the build id, so repeated builds of
            // one module get separate Build view entries.
            val taskId = moduleName + " " + System.currentTimeMillis()

            // The environment lets the Build view link back to a run configuration, and the copied
            // execution id ties this task to the caller's session.
            val executionEnvironment = doCreateExecutionEnvironment(project, listOf(task))
            executionEnvironment?.executionId = executionId
            val descriptor = DefaultBuildDescriptor(
                taskId,
                moduleName,
                workingDir,
                System.currentTimeMillis()
            ).withExecutionEnvironment(executionEnvironment)

            val startEvent = StartBuildEventImpl(
                descriptor,
                "", // message
            )
            viewManager.onEvent(descriptor.id, startEvent)

            // Runs the wrapper's task command with the combined module and task name as its single
            // argument, from the project base directory.
            val processOutput = GeneralCommandLine(
                amperWrapperPath.toString(),
                "task",
                amperModuleTaskName(moduleName, amperTaskName),
            )
                .withWorkingDirectory(Paths.get(workingDir))
                .let { CapturingProcessHandler(it) }
                .let {
                    // Each output chunk is forwarded as it arrives. The stdout flag is true only
                    // for standard output, so stderr and system text are marked as error output.
                    it.addProcessListener(object : ProcessAdapter() {
                        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                            viewManager.onEvent(
                                taskId,
                                OutputBuildEventImpl(
                                    taskId,
                                    event.text,
                                    outputType == ProcessOutputTypes.STDOUT)
                            )
                        }
                    })
                    // runProcess blocks until the process exits and returns the captured stdout,
                    // stderr and exit code, which is why this code must stay off the UI thread.
                    it.runProcess()
                }

            // The finished line is printed whatever the exit code; success or failure shows only
            // in the finish event.
            viewManager.onEvent(
                taskId,
                OutputBuildEventImpl(taskId, AmperBundle.message("amper.build.finished") + "\n", true)
            )

            val result = if (processOutput.exitCode != 0) {
                // Captured stderr becomes the failure message; when the process wrote nothing to
                // stderr, a generic failed message is used instead.
                FailureResultImpl(processOutput.stderr.ifEmpty { AmperBundle.message("amper.build.failed") })
            } else {
                SuccessResultImpl(false)
            }
            val finishEvent = FinishBuildEventImpl(taskId, null, System.currentTimeMillis(), "", result)
            viewManager.onEvent(descriptor.id, finishEvent)
            return processOutput
        }

        /**
         * Builds an external-system run environment that executes the same task names.
         * checkNotNull throws IllegalStateException if the environment carries no run
         * configuration settings.
         */
        private fun doCreateExecutionEnvironment(project: Project, amperTasks: Collection<AmperTask>): ExecutionEnvironment? {
            val basePath = project.basePath ?: return null
            val settings = buildSettings(basePath, amperTasks)
            val environment = ExternalSystemUtil.createExecutionEnvironment(project, AmperConstants.systemId, settings, "Run")
            if (environment == null) {
                LOG.warn("Execution environment for ${AmperConstants.systemId} is null")
                return null
            }
            checkNotNull(environment.runnerAndConfigurationSettings)
            return environment
        }

        /**
         * Describes the whole request as one external-system execution rooted at the project path.
         */
        private fun buildSettings(
            rootProjectPath: String,
            amperTasks: Collection<AmperTask>,
        ): ExternalSystemTaskExecutionSettings {
            val settings = ExternalSystemTaskExecutionSettings()
            val file = File(rootProjectPath)
            // For a path such as /work/demo that names a directory, the project name is demo; if
            // the path names a file, the name of the folder holding it is used.
            val projectName = if (file.isFile) {
                file.parentFile.name
            } else {
                file.name
            }
            val executionName = AmperBundle.message("amper.execution.name.build.project", projectName)
            settings.executionName = executionName
            settings.externalProjectPath = rootProjectPath
            // Task names use the same module and task combination as the command line, so both
            // routes run identical tasks.
            settings.taskNames = amperTasks.map { amperModuleTaskName(it.moduleName, it.amperTaskName) }
            settings.externalSystemIdString = AmperConstants.systemId.id

            return settings
        }
    }
}
