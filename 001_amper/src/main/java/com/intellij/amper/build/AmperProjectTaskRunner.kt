package com.intellij.amper.build

import com.intellij.amper.findAmperModule
import com.intellij.openapi.project.Project
import com.intellij.task.ModuleBuildTask
import com.intellij.task.ProjectTask
import com.intellij.task.ProjectTaskContext

/**
 * Builds the Amper modules behind the IDE modules of a build request, one `amper build -m <module>`
 * each, and runs Amper run configurations as the base class does.
 */
class AmperProjectTaskRunner : BaseAmperProjectTaskRunner() {
    override fun canRun(project: Project, projectTask: ProjectTask, context: ProjectTaskContext?): Boolean =
        super.canRun(project, projectTask, context) || projectTask is ModuleBuildTask && projectTask.module.findAmperModule() != null

    // The IDE modules of one Amper module (e.g. app, app.jvm, app.jvmTest) give one command.
    override fun toAmperCommands(moduleBuildTasks: List<ModuleBuildTask>): Collection<AmperCommand> =
        moduleBuildTasks.mapNotNull { it.module.findAmperModule()?.name }.distinct()
            .map { AmperCommand("build", listOf("-m", it), it) }
}
