/*
 * Gives every Amper producer the factory of the generic Amper configuration type. Subclasses then
 * only fill in and match configurations.
 */
package com.intellij.amper.execution

import com.intellij.amper.externalSystem.AmperGenericConfigurationType
import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil

/**
 * Base class to produce any [AmperRunConfiguration] from different [PsiElement]s.
 */
abstract class BaseAmperRunConfigurationProducer : LazyRunConfigurationProducer<AmperRunConfiguration>() {

    override fun getConfigurationFactory(): ConfigurationFactory {
        // The configuration type is looked up by its class on each call.
        return ConfigurationTypeUtil.findConfigurationType(AmperGenericConfigurationType::class.java).factory
    }
}
