package com.intellij.amper.externalSystem

import com.intellij.amper.AmperConstants
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.service.execution.AbstractExternalSystemTaskConfigurationType
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemRunConfiguration
import com.intellij.openapi.project.Project

/**
 * Runs the `amper` command line with the task names of its settings as arguments.
 */
class AmperRunConfiguration(project: Project, factory: ConfigurationFactory, name: String) :
    ExternalSystemRunConfiguration(AmperConstants.systemId, project, factory, name)

class AmperGenericConfigurationType : AbstractExternalSystemTaskConfigurationType(AmperConstants.systemId) {
    override fun doCreateConfiguration(
        externalSystemId: ProjectSystemId,
        project: Project,
        factory: ConfigurationFactory,
        name: String,
    ): ExternalSystemRunConfiguration = AmperRunConfiguration(project, factory, name)
}
