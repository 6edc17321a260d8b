// Stand-in for the IDE host's external-system process handler: the text it is given is shown in
// the sync console, which is standard output here.
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.util.Key

open class ExternalSystemProcessHandler(val task: ExternalSystemTask?, val executionName: String) : ProcessHandler() {
    override fun notifyTextAvailable(text: String, outputType: Key<*>) {
        print(text)
        super.notifyTextAvailable(text, outputType)
    }

    override fun destroyProcess() {
        task?.cancel()
        super.destroyProcess()
    }
}
