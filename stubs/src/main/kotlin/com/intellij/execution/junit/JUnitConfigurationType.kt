// Stand-in for the IDE host's JUnit run configuration type (a configuration type of the JUnit
// plug-in, not installed here).
package com.intellij.execution.junit

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType

class JUnitConfigurationType : ConfigurationType {
    override val displayName: String get() = "JUnit"
    override val id: String get() = "JUnit"
    override val configurationFactories: Array<ConfigurationFactory> get() = emptyArray()
}
