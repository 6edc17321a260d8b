// Stand-in for the IDE host's extension points: extensions and services come from the
// META-INF/plugin.xml descriptors found on the class path and from the host stand-ins' own
// META-INF/host-plugins.xml.
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** One element of an `<extensions>` block: its qualified name and attributes (also those written as child elements). */
class ExtensionDescriptor(val qualifiedName: String, val attributes: Map<String, String>) {
    val implementationClass: String?
        get() = attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["instance"]
            ?: attributes["serviceImplementation"] ?: attributes["class"] ?: attributes["className"]
}

object PluginDescriptors {
    val extensions: List<ExtensionDescriptor> by lazy { load() }

    fun byName(qualifiedName: String): List<ExtensionDescriptor> = extensions.filter { it.qualifiedName == qualifiedName }

    private fun load(): List<ExtensionDescriptor> {
        val result = mutableListOf<ExtensionDescriptor>()
        val loader = Thread.currentThread().contextClassLoader ?: PluginDescriptors::class.java.classLoader
        for (url in loader.getResources("META-INF/plugin.xml").toList() + loader.getResources("META-INF/host-plugins.xml").toList()) {
            val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
            for (block in root.childElements()) {
                // Only extensions and actions blocks are read; depends elements with a config-file
                // and xi:include are not followed, while the platform also loads what those
                // optional descriptors declare.
                when (block.tagName) {
                    "extensions" -> {
                        val ns = block.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
                        for (e in block.childElements()) result += ExtensionDescriptor("$ns.${e.tagName}", e.attributeMap() + e.childElements().associate { it.tagName to it.textContent.trim() })
                    }
                    "actions" -> for (e in block.childElements()) result += ExtensionDescriptor("actions.${e.tagName}", e.attributeMap())
                }
            }
        }
        return result
    }

    private fun Element.childElements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    private fun Element.attributeMap(): Map<String, String> =
        (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }

    /** Creates [className] with a no-argument constructor, or one taking the project. */
    fun instantiate(className: String, project: Project? = null): Any {
        val cls = Class.forName(className, true, PluginDescriptors::class.java.classLoader)
        cls.kotlin.objectInstance?.let { return it }
        val constructors = cls.declaredConstructors
        val withProject = constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
        val ctor = if (project != null && withProject != null) withProject else constructors.first { it.parameterCount == 0 }
        ctor.isAccessible = true
        return if (ctor.parameterCount == 0) ctor.newInstance() else ctor.newInstance(project)
    }
}

open class ExtensionPointName<T : Any>(val name: String) {
    private val cache = HashMap<Project?, List<T>>()

    val extensionList: List<T> get() = extensionsFor(null)

    fun getExtensionList(project: Project?): List<T> = extensionsFor(project)

    /** Descriptors of the registered extensions, for points keyed by attributes such as `language`. */
    val descriptors: List<ExtensionDescriptor> get() = PluginDescriptors.byName(name)

    @Suppress("UNCHECKED_CAST")
    private fun extensionsFor(project: Project?): List<T> = synchronized(cache) {
        cache.getOrPut(project) {
            descriptors.mapNotNull { it.implementationClass }.map { PluginDescriptors.instantiate(it, project) as T }
        }
    }

    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}

class ProjectExtensionPointName<T : Any>(name: String) : ExtensionPointName<T>(name) {
    fun getExtensions(project: Project): List<T> = getExtensionList(project)
}
