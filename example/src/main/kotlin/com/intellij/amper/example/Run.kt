// The start for issue 12: builds a project and runs configurations made from a context, as the host does.
package com.intellij.amper.example

import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.amper.isAmperProjectFile
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTaskContext
import com.intellij.task.ProjectTaskRunner
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/** Builds all modules of [dir] as the host's "Build Project" does, through the registered task runners. */
fun build(dir: Path): Int {
    val project = openAndSync(dir)?.first ?: return 1
    val code = if (buildModules(project)) 0 else 1
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    return code
}

/** True when every task runner that took some of the module build tasks succeeded. */
fun buildModules(project: Project): Boolean {
    val context = ProjectTaskContext(System.currentTimeMillis())
    val tasks = ModuleManager.getInstance(project).modules.map(::ModuleBuildTask)
    val byRunner = tasks.groupBy { task -> ProjectTaskRunner.EP_NAME.extensionList.firstOrNull { it.canRun(project, task, context) } }
    return byRunner.filterKeys { it != null }.all { (runner, runnerTasks) ->
        val result = runner!!.run(project, context, *runnerTasks.toTypedArray()).blockingGet(300_000)
        println("Build result: $result")
        result?.hasErrors == false
    }
}

/**
 * Opens the project holding [path], makes the run configuration for the element at [offset] of the
 * file (the file or directory itself without one), prints it and runs it.
 */
fun run(path: Path, offset: Int?): Int {
    val file = path.toAbsolutePath().normalize()
    val root = generateSequence(if (Files.isDirectory(file)) file else file.parent) { it.parent }
        .firstOrNull { dir -> dir.listDirectoryEntries().any { it.isAmperProjectFile() } } ?: file.parent
    val project = openAndSync(root)?.first ?: return 1
    val code = runContext(findElement(project, file, offset) ?: return 1)
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    return code
}

fun findElement(project: Project, path: Path, offset: Int?): PsiElement? {
    val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return null
    val psiManager = PsiManager.getInstance(project)
    return psiManager.findDirectory(file) ?: psiManager.findFile(file)?.let { psi -> offset?.let(psi::findElementAt) ?: psi }
}

fun runContext(element: PsiElement): Int {
    gutterActions(element).forEach { println("Gutter: $it") }
    val settings = configurationFor(element) ?: return 1.also { println("No run configuration for this context") }
    val configuration = settings.configuration as AmperRunConfiguration
    println("Run configuration: ${settings.name}: ${configuration.settings.taskNames.joinToString(" ")}")
    return runConfiguration(settings) ?: 1
}

/** The run manager's configuration for the context of [element], else a new one the producers make, added to it. */
fun configurationFor(element: PsiElement): RunnerAndConfigurationSettings? {
    val context = ConfigurationContext(element)
    return context.findExisting() ?: context.configurationsFromContext.firstOrNull()?.configurationSettings
        ?.also { RunManager.getInstance(element.project).addConfiguration(it) }
}

/** Runs [settings] as the host's Run action does; the process's exit code. */
fun runConfiguration(settings: RunnerAndConfigurationSettings): Int? =
    ExecutionUtil.runConfiguration(settings, DefaultRunExecutor.getRunExecutorInstance())

/** The texts of the enabled actions of the run-gutter icons the contributors for the element's language put on it. */
fun gutterActions(element: PsiElement): List<String> {
    val contributors = RunLineMarkerContributor.EP_NAME.let { ep -> ep.descriptors.zip(ep.extensionList) }
        .filter { it.first.attributes["language"] == element.language.id }.map { it.second }
    val context = SimpleDataContext(mapOf(CommonDataKeys.PSI_ELEMENT to element, CommonDataKeys.PROJECT to element.project))
    return contributors.flatMap { it.getInfo(element)?.actions.orEmpty().toList() }.mapNotNull { action ->
        AnActionEvent(context).also(action::update).presentation.takeIf { it.isEnabledAndVisible }?.text
    }
}
