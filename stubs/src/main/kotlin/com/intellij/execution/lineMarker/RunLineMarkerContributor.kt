// Stand-in for the IDE host's run gutter: contributors (`runLineMarkerContributor` in plugin.xml, per
// language) give the icon and actions of a leaf element; an executor action runs, with its executor,
// the configuration the producers make from the element of its data context.
package com.intellij.execution.lineMarker

import com.intellij.execution.Executor
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class RunLineMarkerContributor {
    class Info(val icon: Icon?, val actions: Array<AnAction>, val tooltipProvider: ((PsiElement) -> String)?)

    abstract fun getInfo(element: PsiElement): Info?

    companion object {
        @JvmField val EP_NAME = ExtensionPointName<RunLineMarkerContributor>("com.intellij.runLineMarkerContributor")
    }
}

class ExecutorAction private constructor(private val executor: Executor) : AnAction() {
    private fun configuration(e: AnActionEvent) =
        e.getData(CommonDataKeys.PSI_ELEMENT)?.let { ConfigurationContext(it).configurationsFromContext.firstOrNull()?.configurationSettings }

    override fun update(e: AnActionEvent) {
        val settings = configuration(e)
        e.presentation.isEnabledAndVisible = settings != null
        e.presentation.text = settings?.let { "${executor.id} '${it.name}'" }
    }

    override fun actionPerformed(e: AnActionEvent) {
        configuration(e)?.let { ExecutionUtil.runConfiguration(it, executor) }
    }

    companion object {
        /** The actions of the executors (only "Run" here). */
        @JvmStatic fun getActions(order: Int = 0): Array<AnAction> = arrayOf(ExecutorAction(DefaultRunExecutor.getRunExecutorInstance()))
    }
}
