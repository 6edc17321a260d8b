/*
 * Creates and recognizes Amper external-task run configurations for tests, starting from an IDE
 * configuration context. Subclasses supply the PSI element, the task names, a suggested name and
 * any extra setup. The base class acts only when the context belongs to a standalone Amper
 * project. Both setup and matching call getAllTaskNames the same way, with an empty chosen list,
 * so a configuration built here is later recognized by comparing its stored task names with
 * freshly computed ones.
 */
package com.intellij.amper.project.testRunner

import com.intellij.amper.externalSystem.AmperExternalRunConfiguration
import com.intellij.amper.externalSystem.AmperExternalTaskConfigurationType
import com.intellij.amper.project.isStandaloneAmperProject
import com.intellij.execution.Location
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

internal abstract class AmperTestRunConfigurationProducerBase<E: PsiElement, Ex : PsiElement> : AmperJvmRunConfigurationProducerBase() {

    protected abstract fun getElement(context: ConfigurationContext): E?

    protected abstract fun getAllTaskNames(
        context: ConfigurationContext,
        element: E,
        chosenElements: List<Ex>
    ): List<String>

    protected abstract fun suggestConfigurationName(
        context: ConfigurationContext,
        element: E,
        chosenElements: List<Ex>
    ): String

    protected abstract fun extendCreatedConfiguration(
        configuration: AmperExternalRunConfiguration,
        location: Location<PsiElement>
    )

    override fun setupConfigurationFromContext(
        configuration: AmperExternalRunConfiguration,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement>
    ): Boolean {
        if (!checkContext(context)) return false
        val project = context.project ?: return false
        val location = context.location ?: return false
        val element = getElement(context) ?: return false

        // No chosen elements are passed, which mirrors the call in isConfigurationFromContext so
        // that both compute the same list.
        val allTaskNames = getAllTaskNames(context, element, emptyList<Ex>())
        // An empty task list means the producer declines the context, and the configuration is
        // left untouched.
        if (allTaskNames.isEmpty()) return false

        sourceElement.set(element)
        configuration.name = suggestConfigurationName(context, element, emptyList())
        // The suggested name is adjusted by RunManager only after it is assigned, so a clash with
        // an existing configuration gets a distinct name.
        setUniqueNameIfNeeded(project, configuration)
        configuration.settings.taskNames = allTaskNames
        // The subclass hook runs last, so it sees the final name and task names.
        extendCreatedConfiguration(configuration, location)
        return true
    }

    override fun isConfigurationFromContext(
        configuration: AmperExternalRunConfiguration,
        context: ConfigurationContext
    ): Boolean {
        if (!checkContext(context)) return false
        val element = getElement(context) ?: return false
        val allTaskNames = getAllTaskNames(context, element, emptyList<Ex>())

        val taskNames: List<String> = configuration.settings.taskNames
        // A configuration with no stored task names never matches, even when the computed list is
        // also empty.
        return taskNames.isNotEmpty() && taskNames == allTaskNames
    }

    override fun getConfigurationFactory(): ConfigurationFactory {
        return AmperExternalTaskConfigurationType.getInstance().getFactory()
    }

    private fun checkContext(context: ConfigurationContext): Boolean {
        return context.project.isStandaloneAmperProject()
    }

    protected fun setUniqueNameIfNeeded(project: Project, configuration: AmperExternalRunConfiguration) {
        val runManager = RunManager.getInstance(project)
        runManager.setUniqueNameIfNeeded(configuration)
    }
}
