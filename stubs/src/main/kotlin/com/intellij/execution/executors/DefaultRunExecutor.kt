// Stand-in for the IDE host's "Run" executor.
package com.intellij.execution.executors

import com.intellij.execution.Executor

/**
 * Unlike the IDE's executor, this shared Run executor offers only its id.
 */
class DefaultRunExecutor private constructor() : Executor {
    override val id: String get() = EXECUTOR_ID

    companion object {
        const val EXECUTOR_ID = "Run"
        private val instance = DefaultRunExecutor()

        @JvmStatic fun getRunExecutorInstance(): Executor = instance
    }
}
