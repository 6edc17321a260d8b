// Stand-in for the IDE host's run context: the element a configuration is asked for (at the caret,
// in the project view or on a gutter icon), its location and module, and what the producers make of it.
package com.intellij.execution.actions

import com.intellij.execution.Location
import com.intellij.execution.PsiLocation
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class ConfigurationContext(element: PsiElement) {
    val project: Project = element.project
    val location: Location<PsiElement>? = PsiLocation(element)
    val module: Module? = ModuleUtil.findModuleForPsiElement(element)
    val psiLocation: PsiElement? get() = location?.psiElement

    /** A configuration of the run manager that a registered producer sees as made from this context. */
    fun findExisting(): RunnerAndConfigurationSettings? = RunConfigurationProducer.EP_NAME.extensionList.firstNotNullOfOrNull { it.findExistingConfiguration(this) }

    /** The configurations of all registered producers, less those another one replaces. */
    val configurationsFromContext: List<ConfigurationFromContext>
        get() {
            val all = RunConfigurationProducer.EP_NAME.extensionList.mapNotNull { it.createConfigurationFromContext(this) }
            return all.filter { c -> all.none { it !== c && it.shouldReplace(c) } }
        }
}

class ConfigurationFromContext(val configurationSettings: RunnerAndConfigurationSettings, val sourceElement: PsiElement?, private val producer: RunConfigurationProducer<*>) {
    val configuration: RunConfiguration get() = configurationSettings.configuration
    val configurationType: ConfigurationType get() = configurationSettings.type

    fun shouldReplace(other: ConfigurationFromContext): Boolean = producer.shouldReplace(this, other)
}
