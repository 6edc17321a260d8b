// Stand-in for the IDE host's execution of run configurations: the environment of one run and the
// runner that starts its process and shows the output in the run console (standard output here).
package com.intellij.execution.runners

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

class ExecutionEnvironment(val executor: Executor, val runner: ProgramRunner, val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?, val project: Project) {
    var executionId: Long = 0
    val runProfile: RunProfile get() = runnerAndConfigurationSettings!!.configuration
}

class ProgramRunner private constructor() {
    /** Runs the profile's state and waits for its process; returns the exit code, null when nothing ran. */
    fun execute(environment: ExecutionEnvironment): Int? {
        val state = environment.runProfile.getState(environment.executor, environment) ?: return null
        val handler = state.execute(environment.executor, this)?.processHandler ?: return null
        var exitCode = 0
        handler.addProcessListener(object : ProcessListener {
            override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = print(event.text)
            override fun processTerminated(event: ProcessEvent) {
                exitCode = event.exitCode
            }
        })
        handler.startNotify()
        handler.waitFor()
        println("Process finished with exit code $exitCode")
        return exitCode
    }

    companion object {
        private val instance = ProgramRunner()

        /** The one runner here runs any profile with any executor. */
        @JvmStatic fun getRunner(executorId: String, profile: RunProfile): ProgramRunner? = instance
    }
}
