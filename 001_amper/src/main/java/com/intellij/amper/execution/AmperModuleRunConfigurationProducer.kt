/*
 * Builds and recognises run configurations that call `run -m <module>` for an application module.
 * Both paths go through findAppModule, which requires the context's product string to end in
 * `/app` and the context file to belong to an Amper module.
 */
package com.intellij.amper.execution

import com.intellij.amper.codeInsight.markers.AmperRunLineMarkerContributorBase
import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.amper.findAmperModuleForModuleFile
import com.intellij.amper.project.entities.AmperModel
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

/**
 * Runs an application module, `run -m <module>`, from the product type in its module file, where the
 * run gutter offers it.
 */
class AmperModuleRunConfigurationProducer : BaseAmperRunConfigurationProducer() {
    override fun setupConfigurationFromContext(configuration: AmperRunConfiguration, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean {
        val module = findAppModule(context) ?: return false
        configuration.name = module.name
        // isConfigurationFromContext compares against this exact list, so the two lists must
        // change together.
        configuration.settings.taskNames = listOf("run", "-m", module.name)
        return true
    }

    override fun isConfigurationFromContext(configuration: AmperRunConfiguration, context: ConfigurationContext): Boolean =
        findAppModule(context)?.let { configuration.settings.taskNames == listOf("run", "-m", it.name) } == true

    private fun findAppModule(context: ConfigurationContext): AmperModel.Module? {
        if (AmperRunLineMarkerContributorBase.contextToProduct(context)?.endsWith("/app") != true) return null
        // A missing location, element or file returns null, so setup returns false and no
        // configuration matches.
        return findAmperModuleForModuleFile(context.location?.psiElement?.containingFile?.originalFile ?: return null)
    }
}
