/*
 * Runs Amper commands through the project's Amper wrapper script and reports their progress in the
 * IDE Build view, and builds run environments for Amper tasks. `run` maps module build tasks to
 * Amper commands through the overridable `toAmperCommands`, then launches them on the project's
 * Amper coroutine scope and settles a promise. Each command runs as a blocking child process under
 * a background progress, and its output is streamed as build events keyed by one task id. After
 * all commands finish, the virtual file system is refreshed synchronously. A separate path wraps
 * commands in external-system execution settings so the IDE gets an `ExecutionEnvironment` for
 * them.
 */
package com.intellij.amper.build

import com.intellij.amper.AmperBundle
import com.intellij.amper.AmperConstants
import com.intellij.amper.amperCoroutineScope
import com.intellij.amper.amperWrapperFileName
import com.intellij.amper.amperWrapperPath
import com.intellij.amper.externalSystem.AmperGenericConfigurationType
import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.EventResult
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.task.ExecuteRunConfigurationTask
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

private val LOG = logger<BaseAmperProjectTaskRunner>()

/**
 * Base class for project task runners that delegate build or execute tasks to Amper
 */
open class BaseAmperProjectTaskRunner : ProjectTaskRunner() {

    // Accepts only execute-run-configuration tasks whose profile is an Amper run configuration;
    // module build tasks are not accepted by this check.
    override fun canRun(project: Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean =
        projectTask is ExecuteRunConfigurationTask && projectTask.runProfile is AmperRunConfiguration

    override fun canRun(projectTask: ProjectTask): Boolean = false

    // The base runner maps every build task to no commands; with an empty list
    // `doRunAmperCommandsBlocking` returns false, so `run` reports FAILURE unless a subclass
    // overrides this.
    open fun toAmperCommands(moduleBuildTasks: List<ModuleBuildTask>): Collection<AmperCommand> = emptyList()

    override fun run(project: Project, context: ProjectTaskContext, vararg tasks: ProjectTask): Promise<Result> {
        // Any task that is not a `ModuleBuildTask` is dropped here and never reaches Amper.
        val moduleBuildTasks = tasks.filterIsInstance<ModuleBuildTask>()
        val amperCommands = toAmperCommands(moduleBuildTasks)
        // A missing session id falls back to 0, which later becomes the execution id of every
        // command's environment.
        val executionId = context.sessionId as Long? ?: 0L
        return runAmperCommandsPromise(project, amperCommands, executionId)
    }

    override fun createExecutionEnvironment(
        project: Project,
        task: ExecuteRunConfigurationTask,
        executor: Executor?,
    ): ExecutionEnvironment? {
        // Copies only the task names from the incoming profile into a fresh configuration made by
        // the generic Amper factory; other settings take that factory's defaults.
        val amperRunProfile = task.runProfile as AmperRunConfiguration
        val configurationFactory =
            ConfigurationTypeUtil.findConfigurationType(AmperGenericConfigurationType::class.java).factory
        val runManager = RunManager.getInstance(project)
        val runnerAndConfigurationSettings =
            runManager.createConfiguration(amperRunProfile.name, configurationFactory)
        val amperRunConfiguration = runnerAndConfigurationSettings.configuration as AmperRunConfiguration
        amperRunConfiguration.settings.taskNames = amperRunProfile.settings.taskNames
        val runner = ProgramRunner.getRunner(executor!!.id, amperRunConfiguration)!!
        return ExecutionEnvironment(executor, runner, runnerAndConfigurationSettings, project)
    }

    override fun createExecutionEnvironment(project: Project, vararg tasks: ProjectTask): ExecutionEnvironment? {
        if (tasks.isEmpty()) return null

        // Only a single module build task gets an environment; several tasks, or one of another
        // kind, yield null.
        if (tasks.size == 1 && tasks[0] is ModuleBuildTask) {
            val moduleBuildTask = tasks[0] as ModuleBuildTask
            return doCreateExecutionEnvironment(project, moduleBuildTask)
        }

        return null
    }

    private fun doCreateExecutionEnvironment(project: Project, moduleBuildTask: ModuleBuildTask): ExecutionEnvironment? {
        // An environment from the platform's default logic wins; the Amper external-system
        // environment is built only when that returns null.
        val superEnvironment = super.createExecutionEnvironment(project, moduleBuildTask)
        if (superEnvironment != null) {
            return superEnvironment
        }

        val amperCommands = toAmperCommands(listOf(moduleBuildTask))
        return doCreateExecutionEnvironment(project, amperCommands)
    }

    companion object {
        private fun runAmperCommandsPromise(
            project: Project,
            amperCommands: Collection<AmperCommand>,
            executionId: Long,
        ): AsyncPromise<Result> {
            val promise = AsyncPromise<Result>()
            // The promise is returned at once and settled later from the coroutine, so callers
            // must not expect a result synchronously.
            project.amperCoroutineScope().launch {
                try {
                    val success = runAmperCommands(project, amperCommands, executionId)
                    promise.setResult(if (success) TaskRunnerResults.SUCCESS else TaskRunnerResults.FAILURE)
                } catch (t: Throwable) {
                    // A wrapper that cannot start, or a cancelled progress, rejects the promise.
                    promise.setError(t)
                }
            }
            return promise
        }

        /**
         * Executes Amper commands asynchronously
         */
        suspend fun runAmperCommands(
            project: Project,
            commands: Collection<AmperCommand>,
            executionId: Long,
        ): Boolean {
            // The VFS refresh runs inside a write action after the commands finish, so files Amper
            // wrote on disk become visible to the IDE before the result is returned.
            return withBackgroundProgress(project, AmperBundle.message("build.progress")) {
                val result = doRunAmperCommandsBlocking(project, commands, executionId)
                writeAction {
                    VirtualFileManager.getInstance().syncRefresh()
                }
                result
            }
        }

        internal fun refreshVfsForGeneratedFolders(project: Project) {
            // Throws `IllegalStateException` when the project has no synced Amper model.
            val amperModel = project.syncedAmperModel
                ?: error("Amper model should be initialized before running Amper tasks")
            val allFragments: List<AmperModel.Fragment> = amperModel.modules.flatMap { it.fragments }
            for (fragment in allFragments) {
                val generatedSourceRootUrls = fragment.generatedSourceRootUrls + fragment.generatedResourceRootUrls
                for (generatedSourceRootUrl in generatedSourceRootUrls) {
                    val path = NioPathUtil.toNioPathOrNull(generatedSourceRootUrl.presentableUrl) // todo: use `url` instead?
                    if (path != null) {
                        // The lookup is made with refresh enabled, so each existing generated
                        // source or resource folder is loaded into the VFS; the returned file is
                        // not needed.
                        VfsUtil.findFile(path, true)
                    }
                }
            }
        }

        @RequiresBackgroundThread
        internal fun doRunAmperCommandsBlocking(
            project: Project,
            commands: Collection<AmperCommand>,
            executionId: Long,
        ): Boolean {
            // An empty command list counts as failure, not as a trivial success.
            if (commands.isEmpty()) return false
            val workingDir = project.basePath
            // Without a project base path nothing runs, and no build events are emitted.
            if (workingDir.isNullOrEmpty()) return false
            val amperWrapperFileName = amperWrapperFileName()
            val amperWrapperPath = Path.of(workingDir).amperWrapperPath()
            if (!Files.exists(amperWrapperPath)) {
                LOG.warn("$amperWrapperFileName not found")
                return false
            }
            // `map` runs every command in order even after one fails; the exit codes are checked
            // only afterwards.
            val outputResults =
                commands.map { doRunAmperCommand(project, it, workingDir, amperWrapperPath, executionId) }
            // Success means every command exited with code 0.
            return outputResults.all { it.exitCode == 0 }
        }

        private fun doRunAmperCommand(
            project: Project,
            command: AmperCommand,
            workingDir: String,
            amperWrapperPath: Path,
            executionId: Long,
        ): ProcessOutput {
            val viewManager = project.service<BuildViewManager>()
            // The id joins the name, the arguments and the hash code, e.g. name "build" with
            // arguments ["-m", "app"] gives "build -m app <hash>". The start, output and finish
            // events all use this id, so the Build view groups them under one node.
            val taskId = command.commandName + " " + command.commandArguments.joinToString(" ") + " " + command.hashCode()
            val title = command.title
            val executionEnvironment = doCreateExecutionEnvironment(project, listOf(command))
            // The session's execution id is attached so the build node is tied to the same run;
            // when no environment could be made, the descriptor carries none.
            executionEnvironment?.executionId = executionId
            val buildDescriptor = DefaultBuildDescriptor(
                taskId,
                title,
                workingDir,
                System.currentTimeMillis()
            ).withExecutionEnvironment(executionEnvironment)
            viewManager.onEvent(buildDescriptor.id, StartBuildEventImpl(buildDescriptor, ""))
            // The process is the wrapper script followed by the command name and its arguments,
            // started in the project base directory.
            val commandLine = GeneralCommandLine(amperWrapperPath.toString(), command.commandName, *command.commandArguments.toTypedArray())
                .withWorkingDirectory(Paths.get(workingDir))
            // `runProcess` blocks until the process exits and captures stdout and stderr. The
            // listener forwards each text chunk to the Build view as it arrives, tagged as stdout
            // or stderr.
            val output = CapturingProcessHandler(commandLine).apply {
                addProcessListener(object : ProcessListener {
                    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
                        viewManager.onEvent(taskId, OutputBuildEventImpl(taskId, event.text, ProcessOutputType.fromKey(outputType)))
                    }
                })
            }.runProcess()
            val result: EventResult = when(output.exitCode) {
                0 -> SuccessResultImpl()
                else -> {
                    // The failure message is the captured stderr, or a generic bundle message when
                    // stderr is empty.
                    FailureResultImpl(output.stderr.ifEmpty { AmperBundle.message("amper.build.failed") })
                }
            }
            // The finish event has no parent id and closes the node opened by the start event,
            // which carries the same id.
            viewManager.onEvent(buildDescriptor.id, FinishBuildEventImpl(taskId, null, System.currentTimeMillis(), "", result))
            return output
        }

        private fun doCreateExecutionEnvironment(
            project: Project,
            amperCommands: Collection<AmperCommand>,
        ): ExecutionEnvironment? {
            val rootProjectPath = project.basePath ?: return null
            val settings = buildSettings(rootProjectPath, amperCommands)
            // Creates the environment through the external-system utility with the "Run" executor
            // id and the Amper system id.
            val executionEnvironment = ExternalSystemUtil.createExecutionEnvironment(project, AmperConstants.systemId, settings, "Run")
            if (executionEnvironment == null) {
                LOG.warn("Execution environment for ${AmperConstants.systemId} is null")
                return null
            }
            // An environment without run settings throws `IllegalStateException` instead of being
            // returned.
            checkNotNull(executionEnvironment.runnerAndConfigurationSettings)
            return executionEnvironment
        }

        private fun buildSettings(
            rootProjectPath: String,
            amperCommands: Collection<AmperCommand>,
        ): ExternalSystemTaskExecutionSettings {
            return ExternalSystemTaskExecutionSettings().apply {
                val projectFile = File(rootProjectPath)
                // A base path that points to a file uses its parent folder's name, e.g.
                // "/work/app/file" gives "app"; a directory such as "/work/app" gives "app"
                // directly.
                val projectName = if (projectFile.isFile) projectFile.parentFile.name else projectFile.name
                executionName = AmperBundle.message("amper.execution.name.build.project", projectName)
                externalProjectPath = rootProjectPath
                // All commands are flattened into one task list, e.g. ("build", ["-m", "app"]) and
                // ("test", []) give ["build", "-m", "app", "test"].
                taskNames = amperCommands.flatMap { listOf(it.commandName) + it.commandArguments }
                externalSystemIdString = AmperConstants.systemId.id
            }
        }
    }

}
