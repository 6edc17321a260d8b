// Stand-in for the IDE host's executors (run, debug, ...) and the state a run profile runs in.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ProgramRunner

interface Executor {
    val id: String
}

fun interface RunProfileState {
    fun execute(executor: Executor, runner: ProgramRunner): ExecutionResult?
}

interface ExecutionResult {
    val processHandler: ProcessHandler
}

class DefaultExecutionResult(override val processHandler: ProcessHandler) : ExecutionResult
