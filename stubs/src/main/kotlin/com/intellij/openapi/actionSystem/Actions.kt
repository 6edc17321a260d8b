// Stand-in for the IDE host's actions: an action, the event it is performed with, and its data context.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DataKey<T>(val name: String) {
    fun getData(dataContext: DataContext): T? = dataContext.getData(this)

    companion object {
        @JvmStatic fun <T> create(name: String) = DataKey<T>(name)
    }
}

interface DataContext {
    fun <T> getData(key: DataKey<T>): T?
}

object CommonDataKeys {
    @JvmField val PROJECT = DataKey.create<Project>("project")
    @JvmField val VIRTUAL_FILE = DataKey.create<VirtualFile>("virtualFile")
    @JvmField val PSI_ELEMENT = DataKey.create<com.intellij.psi.PsiElement>("psi.Element")
}

/** A data context built from key-value pairs. */
class SimpleDataContext(private val values: Map<DataKey<*>, Any?>) : DataContext {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getData(key: DataKey<T>): T? = values[key] as T?
}

class Presentation {
    var isEnabled = true
    var isVisible = true
    var text: String? = null
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) { isEnabled = value; isVisible = value }
}

enum class ActionUpdateThread { BGT, EDT }

open class AnActionEvent(val dataContext: DataContext, val place: String = "", val presentation: Presentation = Presentation()) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)
    fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
    fun withDataContext(dataContext: DataContext) = AnActionEvent(dataContext, place, presentation)
}

abstract class AnAction(text: String? = null) {
    val templatePresentation = Presentation().apply { this.text = text }
    open fun update(e: AnActionEvent) {}
    abstract fun actionPerformed(e: AnActionEvent)
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

/** An action that does what [delegate] does. */
open class AnActionWrapper(private val delegate: AnAction) : AnAction(delegate.templatePresentation.text) {
    /**
     * In this stub only update and actionPerformed go to the delegate, so getActionUpdateThread
     * stays BGT, whereas the platform's AnActionWrapper returns the delegate's update thread.
     */
    override fun update(e: AnActionEvent) = delegate.update(e)
    override fun actionPerformed(e: AnActionEvent) = delegate.actionPerformed(e)
}

interface DataSink {
    operator fun <T> set(key: DataKey<T>, data: T?)
}

object CustomizedDataContext {
    /** [parent] with the values [provider] puts in added over its own. */
    @JvmStatic
    fun withSnapshot(parent: DataContext, provider: (DataSink) -> Unit): DataContext {
        val values = HashMap<DataKey<*>, Any?>()
        provider(object : DataSink {
            override fun <T> set(key: DataKey<T>, data: T?) {
                values[key] = data
            }
        })
        return object : DataContext {
            @Suppress("UNCHECKED_CAST")
            override fun <T> getData(key: DataKey<T>): T? = if (key in values) values[key] as T? else parent.getData(key)
        }
    }
}
