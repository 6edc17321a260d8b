/*
 * Builds Amper run configurations for JVM main entry points from the editor context. Subclasses
 * turn a PSI element into an executable main class name and a display name. getRunData combines
 * these with the Amper module of the current .kt or .java file, but only in a standalone Amper
 * project whose context module has a fragment targeting JVM. setupConfigurationFromContext names
 * the configuration and stores the command arguments as its task names. isConfigurationFromContext
 * recognises an existing configuration by rebuilding those arguments and comparing them.
 */
package com.intellij.amper.execution

import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.amper.findAmperModule
import com.intellij.amper.findFragmentForPlatformModule
import com.intellij.amper.project.isStandaloneAmperProject
import com.intellij.amper.project.entities.AmperModel
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

abstract class BaseAmperJvmMainConfigurationProducer: BaseAmperRunConfigurationProducer() {
    abstract fun findExecutableMainClassName(element: PsiElement): String?
    abstract fun findPresentableMainName(element: PsiElement): String?

    override fun setupConfigurationFromContext(
        configuration: AmperRunConfiguration,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement?>,
    ): Boolean {
        // Returning false tells the platform that this context yields no configuration.
        val runData = getRunData(context) ?: return false

        // For example, module "app" and display name "Main" give "app - Main".
        configuration.name = configurationName(runData.amperModule.name, runData.presentableMainName)
        configuration.settings.taskNames = buildCommandArguments(runData)
        return true
    }

    private fun configurationName(moduleName: String, mainClass: String?) = buildString {
        append(moduleName)
        if (mainClass != null) {
            append(" - $mainClass")
        }
    }

    /**
     * For module "app" and main class "com.example.MainKt", the list is run, -m, app,
     * --main-class, com.example.MainKt.
     */
    private fun buildCommandArguments(runData: RunData) = buildList {
        add("run")
        add("-m")
        add(runData.amperModule.name)

        if (runData.executableMainClassName != null) {
            add("--main-class")
            add(runData.executableMainClassName)
        }
    }

    override fun isConfigurationFromContext(
        configuration: AmperRunConfiguration,
        context: ConfigurationContext
    ): Boolean {
        val runData = getRunData(context) ?: return false

        val commandFromContext = buildCommandArguments(runData)

        val commandFromConfiguration = configuration.settings.taskNames

        // The list comparison is order-sensitive, so a configuration matches only when its stored
        // arguments are exactly what this context would produce.
        return commandFromConfiguration == commandFromContext
    }

    private data class RunData(
        val amperModule: AmperModel.Module,
        val executableMainClassName: String,
        val presentableMainName: String
    )

    private fun getRunData(context: ConfigurationContext): RunData? {
        if (!context.project.isStandaloneAmperProject) {
            return null
        }

        val location = context.location ?: return null
        val currentFile = location.virtualFile ?: return null
        val ijModule = context.module
        val amperModule = findAmperModule(currentFile, ijModule) ?: return null
        /**
         * The platform fragment comes from the IDE module, not from amperModule.
         */
        val fragment = ijModule?.findFragmentForPlatformModule() ?: return null
        val shouldRunProvider = AmperModel.Fragment.Platform.JVM in fragment.platforms

        return when {
            // Each `return null` inside the argument list exits getRunData, so both subclass
            // lookups must succeed.
            shouldRunProvider -> RunData(
                amperModule,
                findExecutableMainClassName(location.psiElement) ?: return null,
                findPresentableMainName(location.psiElement) ?: return null
            )
            else -> null
        }
    }

    private fun findAmperModule(currentFile: VirtualFile, ijModule: Module?): AmperModel.Module? {
        // The extension comparison is case-sensitive, so files such as "Main.KT" yield null.
        if ((currentFile.extension == "kt" || currentFile.extension == "java") && ijModule != null) {
            return ijModule.findAmperModule()
        } else {
            return null
        }
    }
}
