// Stand-in for the build tool's frontend library: the types of the values a file may hold, read from
// the schema classes (their properties documented with SchemaDoc are the keys).
package org.jetbrains.amper.frontend.types

import org.jetbrains.amper.frontend.api.SchemaDoc
import org.jetbrains.amper.frontend.api.Shorthand
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.hasAnnotation
import kotlin.reflect.full.memberProperties

/** Open to more kinds (a `when` over the kinds is not exhaustive). */
abstract class SchemaType {
    class StringType(val semantics: Semantics? = null) : SchemaType() {
        enum class Semantics { JvmMainClass }
    }

    object BooleanType : SchemaType()
    class ListType(val elementType: SchemaType) : SchemaType()
    class MapType(val valueType: SchemaType) : SchemaType()
    class ObjectType(val declaration: SchemaObjectDeclaration) : SchemaType()

    /** A value of one of [variants] (e.g. a catalog, module or Maven dependency). */
    class VariantType(val name: String, val variants: List<SchemaType>) : SchemaType()
}

/** Where a plug-in declares a property: an offset of its source file. */
class SchemaOrigin(val source: Path, val offset: Int)

/** The type of a string that names a JVM class with a `main` method. */
@Target(AnnotationTarget.PROPERTY)
annotation class MainClass

class SchemaObjectDeclaration(val qualifiedName: String, val properties: List<Property>) {
    /**
     * A key of the object. [canBeReferenced] when other values may refer to its value (`${'$'}{tasks.a.action.out}`), by its
     * name or its [misnomers]; [origin] is where a plug-in declares it.
     */
    class Property(
        val name: String,
        val type: SchemaType,
        val doc: String,
        val isShorthand: Boolean = false,
        val canBeReferenced: Boolean = false,
        val misnomers: List<String> = emptyList(),
        val origin: SchemaOrigin? = null,
    )

    /** The boolean property the object may be written as by its name (`compose: enabled`). */
    val booleanShorthand: Property? get() = properties.firstOrNull { it.isShorthand && it.type is SchemaType.BooleanType }

    /** The property the object may be written as by its value (`serialization: json`). */
    val secondaryShorthand: Property? get() = properties.firstOrNull { it.isShorthand && it.type !is SchemaType.BooleanType }

    companion object {
        private val declarations = ConcurrentHashMap<KClass<*>, SchemaObjectDeclaration>()

        /** The declaration of the schema class [kClass]. */
        fun of(kClass: KClass<*>): SchemaObjectDeclaration = declarations.getOrPut(kClass) {
            SchemaObjectDeclaration(kClass.qualifiedName!!, kClass.memberProperties.mapNotNull { p ->
                val doc = p.findAnnotation<SchemaDoc>() ?: return@mapNotNull null
                Property(p.name, typeOf(p.returnType, p.hasAnnotation<MainClass>()), doc.doc, p.hasAnnotation<Shorthand>())
            })
        }

        private fun typeOf(type: KType, mainClass: Boolean): SchemaType {
            val kClass = type.classifier as? KClass<*>
            fun argument(index: Int) = typeOf(type.arguments[index].type!!, false)
            return when {
                kClass == Boolean::class -> SchemaType.BooleanType
                kClass == List::class -> SchemaType.ListType(argument(0))
                kClass == Map::class -> SchemaType.MapType(argument(1))
                kClass != null && kClass.isSealed -> SchemaType.VariantType(kClass.simpleName!!, kClass.sealedSubclasses.map { SchemaType.ObjectType(of(it)) })
                kClass != null && kClass.hasAnnotation<SchemaDoc>() -> SchemaType.ObjectType(of(kClass))
                else -> SchemaType.StringType(SchemaType.StringType.Semantics.JvmMainClass.takeIf { mainClass })
            }
        }
    }
}

/** The type as a reader would write it: `string`, `list[string]`, `JvmSettings`; variants by their name unless [expandVariants]. */
fun SchemaType.render(expandVariants: Boolean): String = when (this) {
    is SchemaType.StringType -> "string"
    SchemaType.BooleanType -> "boolean"
    is SchemaType.ListType -> "list[${elementType.render(expandVariants)}]"
    is SchemaType.MapType -> "map[string, ${valueType.render(expandVariants)}]"
    is SchemaType.ObjectType -> declaration.qualifiedName.substringAfterLast('.')
    is SchemaType.VariantType -> if (expandVariants) variants.joinToString(" | ") { it.render(false) } else name
    else -> toString()
}
