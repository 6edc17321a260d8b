/*
 * After a sync, creates one run configuration for each JVM app module in the synced Amper model
 * that has at least one non-test fragment. Each one replaces any existing configuration of the
 * same name and runs the tasks "run -m <module>".
 */
package com.intellij.amper.project.sync

import com.intellij.amper.externalSystem.AmperGenericConfigurationType
import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.project.Project

internal class AmperJvmPostConfigurationContributor : AmperPostConfigurationContributor {

    override suspend fun contribute(project: Project) {
        createJvmRunConfigurations(project)
    }

    private fun createJvmRunConfigurations(project: Project) {
        // The flatMap emits the module name once per non-test fragment, and toSet removes repeats.
        // A module with two non-test fragments yields one name, a test-only module yields none,
        // and a missing model yields an empty set.
        val jvmAmperModuleNames = project.syncedAmperModel
            ?.modules
            ?.filter { it.type == AmperModel.Fragment.ProductType.JVM_APP }
            ?.flatMap { module -> module.fragments.filter { !it.isTest }.map { module.name } }
            ?.toSet() ?: emptySet()
        if (jvmAmperModuleNames.none()) {
            return
        }
        // todo:
        // - AmperMPPRunConfigurationProducer to edit/create custom AmperRunConfiguration
        // - add icon for custom AmperRunConfiguration
        jvmAmperModuleNames.forEach { moduleName ->
            createJvmRunConfiguration(project, moduleName)
        }
    }

    private fun createJvmRunConfiguration(project: Project, moduleName: String) {
        val runManager = RunManager.getInstance(project)
        // The match is by name only, so a configuration of any type that shares the module's name
        // is replaced.
        runManager.removeConfiguration(runManager.allSettings.find { it.name == moduleName })
        val factory = ConfigurationTypeUtil
            .findConfigurationType(AmperGenericConfigurationType::class.java).factory
        val settings = runManager.createConfiguration(moduleName, factory)
        // The cast assumes the factory produces an AmperRunConfiguration; any other type throws
        // ClassCastException.
        val newRunConfig = settings.configuration as AmperRunConfiguration
        newRunConfig.settings.taskNames = listOf("run", "-m", moduleName)
        runManager.addConfiguration(settings)
        // A size of 1 means the configuration just added is the only one, so it becomes selected;
        // otherwise the current selection stays.
        if (runManager.allSettings.size == 1) {
            runManager.selectedConfiguration = settings
        }
    }
}
