// Stand-in for the IDE host's settings of an external-system run: the tasks and where they run.
package com.intellij.openapi.externalSystem.model.execution

class ExternalSystemTaskExecutionSettings {
    var executionName: String? = null
    var externalSystemIdString: String? = null
    var externalProjectPath: String? = null
    var taskNames: List<String> = emptyList()
    var env: Map<String, String> = emptyMap()
}
