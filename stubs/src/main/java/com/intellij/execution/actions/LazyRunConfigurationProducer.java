// Stand-in for the IDE host's producers whose factory is looked up only when needed.
package com.intellij.execution.actions;

import com.intellij.execution.configurations.RunConfiguration;

public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> extends RunConfigurationProducer<T> {
}
