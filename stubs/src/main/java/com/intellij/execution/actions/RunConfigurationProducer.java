// Stand-in for the IDE host's run configuration producers (`runConfigurationProducer` in plugin.xml):
// each turns a context (an element in the editor or project view) into a configuration of its
// factory. Java, for the platform nullability callers rely on.
package com.intellij.execution.actions;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

public abstract class RunConfigurationProducer<T extends RunConfiguration> {
    public static final ExtensionPointName<RunConfigurationProducer<?>> EP_NAME = ExtensionPointName.create("com.intellij.runConfigurationProducer");

    public abstract ConfigurationFactory getConfigurationFactory();

    protected abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context, Ref<PsiElement> sourceElement);

    public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

    public boolean shouldReplace(ConfigurationFromContext self, ConfigurationFromContext other) {
        return false;
    }

    /** A configuration of the run manager that this producer sees as made from the context. */
    @SuppressWarnings("unchecked")
    public RunnerAndConfigurationSettings findExistingConfiguration(ConfigurationContext context) {
        for (RunnerAndConfigurationSettings settings : RunManager.getInstance(context.getProject()).getConfigurationSettingsList(getConfigurationFactory().getType())) {
            if (isConfigurationFromContext((T) settings.getConfiguration(), context)) return settings;
        }
        return null;
    }

    /** A new configuration set up from the context, or null when this producer has none for it. */
    @SuppressWarnings("unchecked")
    public ConfigurationFromContext createConfigurationFromContext(ConfigurationContext context) {
        RunnerAndConfigurationSettings settings = RunManager.getInstance(context.getProject()).createConfiguration("", getConfigurationFactory());
        Ref<PsiElement> sourceElement = new Ref<>(context.getPsiLocation());
        if (!setupConfigurationFromContext((T) settings.getConfiguration(), context, sourceElement)) return null;
        return new ConfigurationFromContext(settings, sourceElement.get(), this);
    }
}
