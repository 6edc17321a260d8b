// Stand-in for the IDE host's run configurations: types registered in plugin.xml
// (`configurationType`), their factories, and the per-project list of configurations kept in memory.
package com.intellij.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps a project's run configurations in a list in memory only, unlike the IDE, which also stores
 * them with the project; each settings object pairs a configuration with its factory.
 */
class RunnerAndConfigurationSettings(val configuration: RunConfiguration, val factory: ConfigurationFactory) {
    val name: String get() = configuration.name
    val type: ConfigurationType get() = factory.type
    override fun toString() = "${type.displayName}: $name"
}

class RunManager(private val project: Project) {
    private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()

    val allSettings: List<RunnerAndConfigurationSettings> get() = settings.toList()
    var selectedConfiguration: RunnerAndConfigurationSettings? = null

    fun createConfiguration(name: String, factory: ConfigurationFactory): RunnerAndConfigurationSettings =
        RunnerAndConfigurationSettings(factory.createTemplateConfiguration(project).also { it.name = name }, factory)

    fun addConfiguration(settings: RunnerAndConfigurationSettings) {
        this.settings += settings
    }

    fun removeConfiguration(settings: RunnerAndConfigurationSettings?) {
        if (settings != null && this.settings.remove(settings) && selectedConfiguration == settings) selectedConfiguration = null
    }

    /** Adds " (2)", " (3)", ... to the name while another configuration has it. */
    fun setUniqueNameIfNeeded(configuration: RunConfiguration) {
        val base = configuration.name
        var i = 1
        while (settings.any { it.configuration !== configuration && it.name == configuration.name }) configuration.name = "$base (${++i})"
    }

    fun getConfigurationSettingsList(type: ConfigurationType): List<RunnerAndConfigurationSettings> =
        settings.filter { it.type.id == type.id }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): RunManager = project.service()
    }
}
