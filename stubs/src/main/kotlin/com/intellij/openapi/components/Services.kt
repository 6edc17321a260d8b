// Stand-in for the IDE host's component and service model: services created on first use, light
// services (@Service) and those registered in plugin.xml, constructor injection of the project and
// a coroutine scope, and persisted state components.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.Disposer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

interface ComponentManager : Disposable {
    fun <T : Any> getService(serviceClass: Class<T>): T
    val messageBus: MessageBus
    val isDisposed: Boolean
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** Holds the services of the application or of one project. */
abstract class ComponentManagerImpl : ComponentManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()
    val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override val messageBus: MessageBus = MessageBus()
    private val serviceTag: String get() = "com.intellij." + if (this is Project) "projectService" else "applicationService"

    @Volatile
    override var isDisposed: Boolean = false

    override fun <T : Any> getService(serviceClass: Class<T>): T {
        services[serviceClass]?.let { return serviceClass.cast(it) }
        synchronized(services) {
            services[serviceClass]?.let { return serviceClass.cast(it) }
            val registered = PluginDescriptors.byName(serviceTag)
                .firstOrNull { (it.attributes["serviceInterface"] ?: it.attributes["serviceImplementation"]) == serviceClass.name }
            val implementation = registered?.let {
                val test = it.attributes["testServiceImplementation"].takeIf { ApplicationManager.getApplication().isUnitTestMode }
                Class.forName(test ?: it.attributes.getValue("serviceImplementation"))
            } ?: serviceClass
            val instance = create(implementation)
            if (instance is PersistentStateComponent<*>) ComponentStore.load(this, instance)
            if (instance is Disposable) Disposer.register(this, instance)
            services[serviceClass] = instance
            return serviceClass.cast(instance)
        }
    }

    private fun create(cls: Class<*>): Any {
        cls.kotlin.objectInstance?.let { return it }
        val ctor = cls.declaredConstructors.maxByOrNull { it.parameterCount }!!
        ctor.isAccessible = true
        val args = ctor.parameterTypes.map { type ->
            when {
                type.isInstance(this) -> this
                type == CoroutineScope::class.java -> CoroutineScope(SupervisorJob(coroutineScope.coroutineContext.job) + Dispatchers.Default)
                else -> error("Cannot inject $type into $cls")
            }
        }
        return ctor.newInstance(*args.toTypedArray())
    }

    /** Saves the persisted state components that were created. */
    fun saveSettings() = services.values.filterIsInstance<PersistentStateComponent<*>>().forEach { ComponentStore.save(this, it) }

    override fun dispose() {
        saveSettings()
        isDisposed = true
        coroutineScope.cancel()
    }
}

/** Settings holder whose properties are kept by name, so that they can be written and read back. */
abstract class BaseState {
    /**
     * Every value ever set stays in this map and is written out, even one equal to its default;
     * the platform's BaseState leaves properties at their defaults out of stored state.
     */
    internal val values = LinkedHashMap<String, Any?>()

    protected fun <V> property(defaultValue: V) = StateProperty(defaultValue)
    protected fun string(defaultValue: String? = null) = StateProperty(defaultValue)

    inner class StateProperty<V>(private val defaultValue: V) {
        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: BaseState, property: kotlin.reflect.KProperty<*>): V =
            if (property.name in values) values[property.name] as V else defaultValue

        operator fun setValue(thisRef: BaseState, property: kotlin.reflect.KProperty<*>, value: V) {
            values[property.name] = value
        }
    }
}

abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) : PersistentStateComponent<T> {
    @Volatile
    private var myState: T = initialState

    final override fun getState(): T = myState

    override fun loadState(state: T) {
        myState = state
    }
}

/** Writes state components to `<project>/.idea/<storage file>` as `<option name value/>` lines. */
internal object ComponentStore {
    private fun file(owner: ComponentManager, component: Any): java.nio.file.Path? {
        val project = owner as? Project ?: return null
        val storage = component::class.java.getAnnotation(State::class.java)?.storages?.firstOrNull() ?: return null
        return java.nio.file.Path.of(project.basePath ?: return null, ".idea", storage.value)
    }

    fun save(owner: ComponentManager, component: PersistentStateComponent<*>) {
        val state = component.getState() as? BaseState ?: return
        val file = file(owner, component) ?: return
        val name = component::class.java.getAnnotation(State::class.java).name
        java.nio.file.Files.createDirectories(file.parent)
        java.nio.file.Files.writeString(file, buildString {
            // Project storage files get an application root element here, while the platform
            // writes project-level .idea files under a project root element.
            append("<application>\n  <component name=\"$name\">\n")
            for ((key, value) in state.values) if (value != null) append("    <option name=\"$key\" value=\"$value\" />\n")
            append("  </component>\n</application>\n")
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun load(owner: ComponentManager, component: PersistentStateComponent<*>) {
        val file = file(owner, component)?.takeIf { java.nio.file.Files.exists(it) } ?: return component.noStateLoaded()
        val current = component.getState() as? BaseState ?: return
        val state = current::class.java.getDeclaredConstructor().newInstance()
        val kinds = current::class.java.declaredMethods.associate { it.name to it.returnType }
        val option = Regex("<option name=\"([^\"]+)\" value=\"([^\"]*)\"")
        for (match in option.findAll(java.nio.file.Files.readString(file))) {
            val (key, value) = match.destructured
            val type = kinds["get" + key.replaceFirstChar { it.uppercase() }] ?: kinds[key]
            state.values[key] = if (type == Boolean::class.javaPrimitiveType) value.toBoolean() else value
        }
        (component as PersistentStateComponent<Any>).loadState(state)
    }
}
