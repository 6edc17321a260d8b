// Stand-in for the IDE host's run configuration model: types, factories and configurations.
package com.intellij.execution.configurations

import com.intellij.execution.Executor
import com.intellij.execution.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import javax.swing.Icon

/**
 * Models run configuration types, their factories and the configurations they make; unlike the
 * IDE, where both are abstract, a type's icon and a profile's getState default to null here.
 */
interface ConfigurationType {
    val displayName: String
    val icon: Icon? get() = null
    val id: String
    val configurationFactories: Array<ConfigurationFactory>

    companion object {
        @JvmField
        val CONFIGURATION_TYPE_EP = ExtensionPointName<ConfigurationType>("com.intellij.configurationType")
    }
}

abstract class ConfigurationFactory(val type: ConfigurationType) {
    open val id: String get() = type.id
    open val name: String get() = type.displayName
    abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}

interface RunProfile {
    val name: String

    /** What running this profile does; null when it cannot run. */
    fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? = null
}

interface RunConfiguration : RunProfile {
    override var name: String
    val project: Project
    val factory: ConfigurationFactory?
    val type: ConfigurationType get() = factory!!.type
}

abstract class RunConfigurationBase<T>(override val project: Project, override val factory: ConfigurationFactory?, name: String?) :
    RunConfiguration {
    override var name: String = name.orEmpty()
}

object ConfigurationTypeUtil {
    @JvmStatic
    fun <T : ConfigurationType> findConfigurationType(configurationTypeClass: Class<T>): T =
        configurationTypeClass.cast(ConfigurationType.CONFIGURATION_TYPE_EP.extensionList.first { configurationTypeClass.isInstance(it) })
}
