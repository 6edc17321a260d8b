// Stand-in for the IDE host's build tool window: the build events it is given are printed.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project

class DefaultBuildDescriptor(val id: Any, val title: String, val workingDir: String, val startTime: Long) {
    var executionEnvironment: ExecutionEnvironment? = null
        private set

    fun withExecutionEnvironment(env: ExecutionEnvironment?) = apply { executionEnvironment = env }
}

class BuildViewManager(@Suppress("unused") private val project: Project) {
    /**
     * The build id is ignored here, and events other than these three kinds print nothing, where
     * the host's build view shows every event under its build.
     */
    fun onEvent(buildId: Any, event: BuildEvent) {
        when (event) {
            is StartBuildEventImpl -> println("Build started: ${event.buildDescriptor.title} in ${event.buildDescriptor.workingDir}")
            is OutputBuildEventImpl -> print(if (ProcessOutputType.isStderr(event.outputType)) "[stderr] ${event.message}" else event.message)
            is FinishBuildEventImpl -> println((event.result as? FailureResultImpl)?.let { "Build failed: ${it.message?.trimEnd()}" } ?: "Build finished: success")
        }
    }
}
