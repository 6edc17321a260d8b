/*
 * Tests the schema side of the plugin in two ways. One is the collapse-to-shorthand intention on a
 * YAML module. The other is AmperSchemaProvider.resolveType, which follows a path of keys and list
 * indices from the Module type down to the schema type at its end and returns null when a step
 * leaves the schema.
 */
package com.intellij.amper.codeInsight.schema

import com.intellij.amper.example.apply
import org.jetbrains.amper.frontend.schema.Module
import org.jetbrains.amper.frontend.types.SchemaObjectDeclaration
import org.jetbrains.amper.frontend.types.SchemaType
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SchemaTest {
    private val dir: Path = Files.createTempDirectory("amper-schema")

    init {
        System.setProperty("idea.is.unit.test", "true")
        System.setProperty("maven.repo.local", dir.resolve("repo").createDirectories().toString())
    }

    /**
     * Int steps become array items, and every other step is cast to String as an object key; e.g.
     * ("dependencies", 0, "./lib") is a key, an index, then a key.
     */
    private fun resolve(vararg steps: Any): ResolvedType? = AmperSchemaProvider().resolveType(
        SchemaType.ObjectType(SchemaObjectDeclaration.of(Module::class)),
        steps.map { if (it is Int) AmperElementPathStep.ArrayItem(it) else AmperElementPathStep.ObjectItem(it as String) },
    )

    @Test
    fun `collapse to shorthand - a boolean or secondary shorthand alone collapses, nothing else`() {
        val text = "product:\n  type: jvm/app\n\nsettings:\n  jvm:\n    release: 21\n  compose:\n    enabled: true\n" +
            "  android:\n    parcelize:\n      enabled: false\n"
        val module = dir.resolve("p/app/module.yaml").apply { parent.createDirectories() }.apply { writeText(text) }
        dir.resolve("p/project.yaml").writeText("modules: [ ./app ]\n")
        // Each call reads the current text, so offsets stay right after earlier collapses; the
        // offset is one character into the word.
        fun collapse(at: String) = apply(module, module.readText().indexOf(at) + 1, "Collapse to the shorthand form")
        // compose holding only enabled: true collapses to compose: enabled.
        assertEquals(0, collapse("enabled: true"))
        // product holding only type collapses to the product: jvm/app form.
        assertEquals(0, collapse("type"))
        // release is not a shorthand, and parcelize with enabled: false stays expanded, so both
        // give 1 and leave the text as it is.
        assertEquals(1, collapse("release"))
        assertEquals(1, collapse("enabled: false"))
        assertEquals(text.replace("compose:\n    enabled: true", "compose: enabled").replace("product:\n  type: jvm/app", "product: jvm/app"), module.readText())
    }

    @Test
    fun `resolve type - qualified keys, list items, keys of items and maps, off the schema`() {
        val compose = resolve("settings@jvm", "compose")!!.schemaType as SchemaType.ObjectType
        assertEquals("enabled", compose.declaration.booleanShorthand?.name)
        val dependency = resolve("dependencies", 0)!!
        // A plain list item is not built from a key. It may be a catalog or a module dependency
        // when the flag is false, but not a catalog one when the flag is true.
        assertTrue(!dependency.constructedFromKey && dependency.schemaType.isCatalogDependency(false) && dependency.schemaType.isModuleDependency(false))
        assertTrue(!dependency.schemaType.isCatalogDependency(true))
        // The item at index 1 of test-dependencies, keyed by ./lib, is constructed from its key.
        assertTrue(resolve("test-dependencies", 1, "./lib")!!.constructedFromKey)
        assertTrue(resolve("dependencies", 0, "./lib", "exported")!!.schemaType is SchemaType.BooleanType)
        assertEquals(SchemaType.StringType.Semantics.JvmMainClass, (resolve("settings", "jvm", "mainClass")!!.schemaType as SchemaType.StringType).semantics)
        assertTrue(resolve("aliases", "jvmAndAndroid", 0)!!.schemaType is SchemaType.StringType)
        // An unknown key and an index into an object both leave the schema.
        assertNull(resolve("settings", "jvm", "unknown"))
        assertNull(resolve("settings", 0))
    }
}
