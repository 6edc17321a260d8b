// Stand-in for the build tool's frontend library: the annotations that make classes the schema of the
// files, and the links from the PSI of a file to the schema values it sets.
package org.jetbrains.amper.frontend.api

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import com.jetbrains.jsonSchema.extension.adapters.JsonValueAdapter
import org.jetbrains.amper.frontend.project.moduleFileNames
import org.jetbrains.amper.frontend.project.projectFileNames
import org.jetbrains.amper.frontend.schema.AmperProject
import org.jetbrains.amper.frontend.schema.CatalogDependency
import org.jetbrains.amper.frontend.schema.Dependency
import org.jetbrains.amper.frontend.schema.ExternalMavenDependency
import org.jetbrains.amper.frontend.schema.InternalDependency
import org.jetbrains.amper.frontend.schema.Module
import org.jetbrains.amper.frontend.schema.Template
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.hasAnnotation
import kotlin.reflect.full.memberProperties

/** A schema class, or one of its properties (a key the file may hold), and what it is for. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class SchemaDoc(val doc: String)

/** The object may be written as this property alone: a boolean by its name (`compose: enabled`), another by its value. */
@Target(AnnotationTarget.PROPERTY)
annotation class Shorthand

/** The schema property [property] set at [path] (keys from the file's root, without `@` qualifiers), written at [trace]. */
class LinkedValue(val property: KProperty<*>, val path: List<String>, val trace: Trace)

/** On a property of a file: the schema value it sets. */
val linkedAmperValue: Key<LinkedValue> = Key.create("amper.linked.value")

/** On a dependency of a file: an instance of its schema class. */
val linkedAmperNode: Key<Any> = Key.create("amper.linked.node")

/** Links the properties of a module, template or project [file] that the schema knows to their values. */
fun linkAmperValues(file: PsiFile) {
    val name = file.name
    val root = when {
        name in moduleFileNames -> Module::class
        name in projectFileNames -> AmperProject::class
        name.endsWith(".module-template.yaml") -> Template::class
        else -> return
    }
    val walker = JsonLikePsiWalker.getWalker(file) ?: return
    walker.getRoots(file)?.firstOrNull()?.let(walker::createValueAdapter)?.let { link(walker, it, root, emptyList()) }
}

private fun link(walker: JsonLikePsiWalker, value: JsonValueAdapter, kClass: KClass<*>, path: List<String>) {
    for (p in value.asObject?.propertyList.orEmpty()) {
        val name = p.name?.substringBefore('@') ?: continue
        val property = kClass.memberProperties.firstOrNull { it.name == name && it.hasAnnotation<SchemaDoc>() } ?: continue
        p.delegate.putUserData(linkedAmperValue, LinkedValue(property, path + name, PsiTrace(p.delegate)))
        val child = p.values.singleOrNull() ?: continue
        val type = property.returnType.classifier as? KClass<*>
        if (type?.hasAnnotation<SchemaDoc>() == true) link(walker, child, type, path + name)
        if (property.returnType.arguments.singleOrNull()?.type?.classifier == Dependency::class) {
            child.asArray?.elements.orEmpty().forEach { linkDependency(walker, it, path + name) }
        }
    }
}

/** `$libs.x`, `./lib` (or `module("./lib")`) or coordinates, alone or as the key of its options. */
private fun linkDependency(walker: JsonLikePsiWalker, item: JsonValueAdapter, path: List<String>) {
    val entry = item.asObject?.propertyList?.singleOrNull()
    val notation = entry?.name ?: walker.getNodeTextForValidation(item.delegate).trim().removeSurrounding("\"")
    val kClass = when {
        notation.startsWith("$") -> CatalogDependency::class
        notation.startsWith(".") || notation.startsWith("module(") -> InternalDependency::class
        else -> ExternalMavenDependency::class
    }
    val node = kClass.createInstance()
    (entry?.delegate ?: item.delegate).putUserData(linkedAmperNode, node)
    entry?.values?.singleOrNull()?.let { link(walker, it, kClass, path + notation) }
}
