/*
 * Tests the version-catalog inspections and quick fixes for Amper projects. They cover moving
 * written-out dependencies into gradle/libs.versions.toml, using or creating catalog entries,
 * warnings reported on the catalog itself, creating a catalog, inlining `$libs` references, and
 * resolving, describing and renaming catalog keys. Each test builds a project with the `project`
 * helper and lists warning texts with `problems`. It runs a named fix at a text offset with
 * `apply`, which must return 0, and then compares the module and catalog texts exactly.
 */
package com.intellij.amper.codeInsight.catalog

import com.intellij.amper.output
import com.intellij.amper.example.apply
import com.intellij.amper.example.describe
import com.intellij.amper.example.inspect
import com.intellij.amper.example.rename
import com.intellij.amper.example.resolve
import com.intellij.amper.example.withFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CatalogTest {
    private val dir: Path = Files.createTempDirectory("amper-catalog")

    init {
        System.setProperty("idea.is.unit.test", "true")
        // Creates an empty local Maven repository inside the temp directory.
        System.setProperty("maven.repo.local", dir.resolve("repo").createDirectories().toString())
    }

    /**
     * The kotlinx-coroutines entry has its version written inline, while okhttp takes its version
     * 4.12.0 through `version.ref`. Module files refer to the alias kotlinx-coroutines as
     * `$libs.kotlinx.coroutines`, with the dash becoming a dot.
     */
    private val catalog = """
        [versions]
        okhttp = "4.12.0"

        [libraries]
        kotlinx-coroutines = "org.jetbrains.kotlinx:kotlinx-coroutines-core:1.8.0"
        okhttp = { module = "com.squareup.okhttp3:okhttp", version.ref = "okhttp" }
    """.trimIndent()

    /**
     * Creates parent directories and overwrites any existing file; tests rely on this to rewrite
     * files made by `project`.
     */
    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text) }

    /** A project `name` with the module `app` declaring [dependencies], in YAML or (with [amper]) `.amper`, and [toml] as its catalog. */
    private fun project(name: String, amper: Boolean, toml: String?, vararg dependencies: String): Path {
        // Every project gets an empty file `amper` and an app/src directory, whichever syntax it
        // uses.
        file("$name/amper", "")
        dir.resolve("$name/app/src").createDirectories()
        // A null [toml] leaves the project without a catalog, which is the case the j27 test
        // needs.
        toml?.let { file("$name/gradle/libs.versions.toml", it) }
        // Returns the module file's path. For example, YAML with the dependency a:b:1 gives
        // "product: jvm/app\ndependencies:\n  - a:b:1\n", while `.amper` puts each dependency in
        // quotes on its own line, indented four spaces.
        return if (amper) {
            file("$name/project.amper", "modules { \"./app\" }\n")
            file("$name/app/module.amper", "product = \"jvm/app\"\ndependencies {\n" + dependencies.joinToString("") { "    \"$it\"\n" } + "}\n")
        } else {
            file("$name/project.yaml", "modules: [ ./app ]\n")
            file("$name/app/module.yaml", "product: jvm/app\ndependencies:\n" + dependencies.joinToString("") { "  - $it\n" })
        }
    }

    /**
     * Lists the description templates of the inspection results, in order. The `!!` fails the test
     * when `withFile` gives null.
     */
    private fun problems(path: Path): List<String> = withFile(path) { _, file -> inspect(file).map { it.descriptionTemplate } }!!

    private fun offset(path: Path, text: String) = path.readText().indexOf(text).also { assertTrue(it >= 0, text) }

    @Test
    fun `a dependency missing from the catalog moves to it, in both syntaxes`() {
        // Runs the same checks for YAML and `.amper`, under the separate projects j23-false and
        // j23-true.
        for (amper in listOf(false, true)) {
            val module = project("j23-$amper", amper, catalog, "com.squareup.okio:okio:3.9.0")
            assertEquals(listOf("The dependency can be moved to the version catalog"), problems(module))
            assertEquals(0, apply(module, offset(module, "okio:3"), "Move the dependency to the version catalog"))
            // The new entry is keyed by the artifact name okio and is appended at the end of the
            // catalog.
            assertTrue(dir.resolve("j23-$amper/gradle/libs.versions.toml").readText().endsWith("\nokio = \"com.squareup.okio:okio:3.9.0\""))
            // The YAML reference is unquoted after "- ", while the `.amper` one stays inside
            // quotes.
            assertTrue(module.readText().contains(if (amper) "\"\$libs.okio\"" else "- \$libs.okio"))
            assertEquals(emptyList(), problems(module))
        }
        // `maven("…")` entries: each warning is on its entry and fixed from there (J23, J24)
        project("j23-maven", true, catalog)
        val module = file("j23-maven/app/module.amper", "product = jvmApp\ndependencies {\n  maven(\"com.squareup.okio:okio:3.9.0\")\n" +
            "  maven(\"org.jetbrains.kotlinx:kotlinx-coroutines-core:1.8.0\")\n}\n")
        assertEquals(0, apply(module, offset(module, "okio:3"), "Move the dependency to the version catalog"))
        // This coordinate already matches a catalog entry, version included, so its fix uses that
        // entry instead of creating a new one.
        assertEquals(0, apply(module, offset(module, "kotlinx-coroutines"), "Use the version catalog entry"))
        assertEquals("product = jvmApp\ndependencies {\n  \"\$libs.okio\"\n  \"\$libs.kotlinx.coroutines\"\n}\n", module.readText())
    }

    @Test
    fun `a dependency already in the catalog is reported by its versions and uses the entry or a new one`() {
        // The three dependencies cover three cases: an exact match of the coroutines entry, okhttp
        // with no version, and coroutines at 1.7.0 while the catalog has 1.8.0.
        val module = project("j24", false, catalog, "org.jetbrains.kotlinx:kotlinx-coroutines-core:1.8.0", "com.squareup.okhttp3:okhttp",
            "org.jetbrains.kotlinx:kotlinx-coroutines-core:1.7.0")
        // The warnings follow the dependency order. The versionless okhttp reports 4.12.0,
        // resolved through `version.ref`, and the 1.7.0 dependency reports the catalog's 1.8.0.
        assertEquals(listOf("The dependency is in the version catalog", "The dependency is in the version catalog with version 4.12.0",
            "The dependency is in the version catalog with version 1.8.0"), problems(module))
        assertEquals(0, apply(module, offset(module, "kotlinx-coroutines-core:1.8.0"), "Use the version catalog entry"))
        // The new entry's key is the artifact name plus "v" and the version without dots: 1.7.0
        // gives kotlinx-coroutines-core-v170.
        assertEquals(0, apply(module, offset(module, "kotlinx-coroutines-core:1.7.0"), "Create a version catalog entry with this version"))
        // okhttp is left written out, because no fix was applied to it.
        assertEquals("product: jvm/app\ndependencies:\n  - \$libs.kotlinx.coroutines\n  - com.squareup.okhttp3:okhttp\n  - \$libs.kotlinx.coroutines.core.v170\n",
            module.readText())
        assertTrue(dir.resolve("j24/gradle/libs.versions.toml").readText()
            .endsWith("\nkotlinx-coroutines-core-v170 = \"org.jetbrains.kotlinx:kotlinx-coroutines-core:1.7.0\""))

        // a module file the project does not list is left alone
        val other = file("j24/other/module.yaml", "product: jvm/app\ndependencies:\n  - org.jetbrains.kotlinx:kotlinx-coroutines-core:1.8.0\n")
        // The check excludes only this one message; other warnings for the unlisted module may
        // still appear.
        assertTrue("The dependency is in the version catalog" !in problems(other))
    }

    @Test
    fun `a catalog entry written out in a listed module file is reported in the catalog and replaced there`() {
        val module = project("j25", true, catalog, "org.jetbrains.kotlinx:kotlinx-coroutines-core:1.7.0")
        val toml = dir.resolve("j25/gradle/libs.versions.toml")
        // The warning is reported on the catalog, not on the module file that writes out the
        // coordinates.
        assertEquals(listOf("The dependency is written out in module files while the version catalog has it"), problems(toml))
        assertEquals(0, apply(toml, offset(toml, "kotlinx-coroutines ="), "Use \$libs.kotlinx.coroutines in the module files where the version is 1.8.0"))
        assertTrue("kotlinx-coroutines-core:1.7.0" in module.readText())
        // This fix also replaces occurrences whose version differs from 1.8.0.
        assertEquals(0, apply(toml, offset(toml, "kotlinx-coroutines ="), "Use \$libs.kotlinx.coroutines in the module files, also where the version is not 1.8.0"))
        assertEquals("product = \"jvm/app\"\ndependencies {\n    \"\$libs.kotlinx.coroutines\"\n}\n", module.readText())
        assertEquals(emptyList(), problems(toml))

        // only module files the project lists count
        project("j25b", true, catalog, "org.jetbrains.kotlinx:kotlinx-coroutines-core:1.8.0")
        // app/module.amper still holds the matching 1.8.0 coordinates; only the project's module
        // list changes.
        file("j25b/project.amper", "modules { \"./lib\" }\n")
        assertEquals(emptyList(), problems(dir.resolve("j25b/gradle/libs.versions.toml")))
    }

    @Test
    fun `creating a catalog for a dependency of a project without one`() {
        val module = project("j27", false, null, "com.squareup.okio:okio:3.9.0")
        // A project without a catalog reports no problems, yet the fix on the next line is still
        // offered at the dependency.
        assertEquals(emptyList(), problems(module))
        assertEquals(0, apply(module, offset(module, "okio:3"), "Create a version catalog and extract the dependency"))
        // The created catalog holds only a [libraries] section and has no trailing newline.
        assertEquals("[libraries]\nokio = \"com.squareup.okio:okio:3.9.0\"", dir.resolve("j27/gradle/libs.versions.toml").readText())
        assertEquals("product: jvm/app\ndependencies:\n  - \$libs.okio\n", module.readText())
    }

    @Test
    fun `inlining a catalog reference writes its coordinates, also through version ref`() {
        // One reference takes its version through `version.ref` and the other has it written
        // inline.
        val module = project("j29", true, catalog, "\$libs.okhttp", "\$libs.kotlinx.coroutines")
        assertEquals(0, apply(module, offset(module, "libs.okhttp"), "Replace with the version catalog dependency"))
        assertEquals(0, apply(module, offset(module, "libs.kotlinx"), "Replace with the version catalog dependency"))
        // okhttp's version 4.12.0 comes from the [versions] table.
        assertEquals("product = \"jvm/app\"\ndependencies {\n    \"com.squareup.okhttp3:okhttp:4.12.0\"\n" +
            "    \"org.jetbrains.kotlinx:kotlinx-coroutines-core:1.8.0\"\n}\n", module.readText())
    }

    @Test
    fun `catalog keys resolve, are described and renamed only to valid names`() {
        val module = project("j39", false, catalog, "\$libs.okhttp")
        val toml = dir.resolve("j39/gradle/libs.versions.toml")
        assertTrue("\$libs.okhttp -> gradle/libs.versions.toml:6: okhttp = { module = \"com.squareup.okhttp3:okhttp\", version.ref = \"okhttp\" }\n"
            in output { resolve(module, offset(module, "okhttp")) })
        val key = offset(toml, "okhttp = {")
        assertTrue("UsageViewTypeLocation: version catalog alias\nUsageViewShortNameLocation: okhttp\n" in output { describe(toml, key) })
        // The first "okhttp =" is the key in [versions], which is described as a version
        // reference.
        assertTrue("UsageViewTypeLocation: version catalog version reference\n" in output { describe(toml, offset(toml, "okhttp =")) })
        assertTrue("'a b' is not a valid new name for 'okhttp'\n" in output { rename(toml, key, "a b") })
        // The rename also searches the listed module file and the project file.
        assertTrue("'a-b' is a valid new name for 'okhttp'\nUsages are also searched in: app/module.yaml, project.yaml\n" in output { rename(toml, key, "a-b") })
        // The dash in the new alias becomes a dot in the module's reference.
        assertEquals("product: jvm/app\ndependencies:\n  - \$libs.a.b\n", module.readText())
        assertTrue("\na-b = { module" in toml.readText())

        // This project has no catalog file; with compose enabled, `$compose.foundation` resolves
        // into the built-in catalog.
        val compose = file("j39c/app/module.yaml", "product: jvm/app\nsettings:\n  compose: enabled\ndependencies:\n  - \$compose.foundation\n")
        assertTrue("\$compose.foundation -> Built-in Catalog:2: compose.foundation = " in output { resolve(compose, offset(compose, "compose.foundation")) })
    }
}
