// Stand-in for the IDE host's external-system run configurations: a configuration holding the
// task names and project path it runs, and the configuration type that creates it.
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.project.Project

/**
 * A run configuration keeps its task settings, which by default carry the system's id, and the
 * configuration type's one factory creates such configurations with an empty name through
 * doCreateConfiguration.
 */
open class ExternalSystemRunConfiguration(
    val externalSystemId: ProjectSystemId,
    project: Project,
    factory: ConfigurationFactory,
    name: String?,
) : RunConfigurationBase<Any>(project, factory, name) {
    var settings: ExternalSystemTaskExecutionSettings = ExternalSystemTaskExecutionSettings().also {
        it.externalSystemIdString = externalSystemId.id
    }
}

abstract class AbstractExternalSystemTaskConfigurationType(val externalSystemId: ProjectSystemId) : ConfigurationType {
    override val id: String get() = externalSystemId.readableName + "RunConfiguration"
    override val displayName: String get() = externalSystemId.readableName

    val factory: ConfigurationFactory = object : ConfigurationFactory(this) {
        override fun createTemplateConfiguration(project: Project): RunConfiguration =
            doCreateConfiguration(externalSystemId, project, this, "")
    }

    override val configurationFactories: Array<ConfigurationFactory> get() = arrayOf(factory)

    protected open fun doCreateConfiguration(
        externalSystemId: ProjectSystemId,
        project: Project,
        factory: ConfigurationFactory,
        name: String,
    ): ExternalSystemRunConfiguration = ExternalSystemRunConfiguration(externalSystemId, project, factory, name)
}
