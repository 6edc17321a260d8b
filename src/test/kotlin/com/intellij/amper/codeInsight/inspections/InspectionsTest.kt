/*
 * Runs the Amper inspections on module files in temporary projects and applies their quick fixes.
 * The cases are missing source folders, a module with no build system around it, a module missing
 * from the project list, the deprecated android- prefix, and Compose enabled without dependencies.
 * problems returns the description templates that inspect reports inside withFile; applyAt applies
 * a fix by its text at the first occurrence of a marker and expects a result of 0. The resulting
 * files and directories are then compared with exact text or checked on disk.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.example.apply
import com.intellij.amper.example.inspect
import com.intellij.amper.example.withFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InspectionsTest {
    private val dir: Path = Files.createTempDirectory("amper-inspections")

    init {
        System.setProperty("idea.is.unit.test", "true")
        System.setProperty("maven.repo.local", dir.resolve("repo").createDirectories().toString())
    }

    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text.trimIndent()) }

    /** A project `p` with a wrapper, listing [modules] (each with `src`). */
    private fun project(vararg modules: String) {
        file("p/amper", "")
        file("p/project.yaml", "modules: [ ${modules.joinToString { "./$it" }} ]")
        modules.forEach { dir.resolve("p/$it/src").createDirectories() }
    }

    private fun problems(path: Path): List<String> = withFile(path) { _, file -> inspect(file).map { it.descriptionTemplate } }!!

    /**
     * The offset is the start of marker, not one character into it.
     */
    private fun applyAt(path: Path, marker: String, fix: String) = assertEquals(0, apply(path, path.readText().indexOf(marker), fix))

    @Test
    fun `empty module - generating the source folders makes src and test`() {
        // The project is written by hand instead of through project(), which would create the src
        // folders whose absence is being tested.
        file("p/amper", "")
        file("p/project.yaml", "modules: [ ./app, ./lib ]")
        val app = file("p/app/module.yaml", "product: jvm/app")
        val lib = file("p/lib/module.amper", "product = jvmApp")
        assertEquals(listOf("The module has no source folders"), problems(app))
        applyAt(app, "jvm/app", "Generate source folders")
        assertTrue(dir.resolve("p/app/src").isDirectory() && dir.resolve("p/app/test").isDirectory())
        assertEquals(emptyList(), problems(app))
        // lib is in Amper format with the jvmApp shorthand; this fix is expected to create
        // per-platform folders, src@jvm and test@jvm.
        applyAt(lib, "jvmApp", "Generate source folders for each platform")
        assertTrue(dir.resolve("p/lib/src@jvm").isDirectory() && dir.resolve("p/lib/test@jvm").isDirectory())
    }

    @Test
    fun `empty module - a Compose sample enables Compose, adds its dependencies and generates the sources`() {
        file("p/amper", "")
        file("p/project.yaml", "modules: [ ./app ]")
        val app = file("p/app/module.yaml", "product: jvm/app")
        applyAt(app, "jvm/app", "Generate source folders with Compose sample")
        // The Compose dependencies and the compose: enabled shorthand are appended as new blocks
        // separated by blank lines.
        assertEquals("product: jvm/app\n\ndependencies:\n  - \$compose.foundation\n  - \$compose.material3\n  - \$compose.desktop.currentOs\n\n" +
            "settings:\n  compose: enabled", app.readText())
        assertTrue(Files.exists(dir.resolve("p/app/src/main.kt")))
    }

    @Test
    fun `no build system - the standalone fix downloads the wrappers, writes the project file and links it`() {
        // No wrapper and no project file exist above the module, which is what triggers the
        // no-build-system problem.
        val module = file("p/app/module.yaml", "product: jvm/app")
        dir.resolve("p/app/src").createDirectories()
        assertEquals(listOf("No build system is configured for this Amper file"), problems(module))
        applyAt(module, "product", "Configure standalone Amper for several modules")
        // The wrapper must be a shell script marked executable, and a Windows batch wrapper is
        // written next to it.
        assertTrue(dir.resolve("p/amper").readText().startsWith("#!/bin/sh") && Files.isExecutable(dir.resolve("p/amper")))
        assertTrue(Files.exists(dir.resolve("p/amper.bat")))
        // The generated list names the module as app, without the ./ prefix the other project
        // files use.
        assertEquals("modules: \n  - app", dir.resolve("p/project.yaml").readText())
        // The IDE-side link is checked through the isAmperProject option in .idea/amper.xml.
        assertTrue("isAmperProject\" value=\"true" in dir.resolve("p/.idea/amper.xml").readText())
        assertEquals(emptyList(), problems(module))
    }

    @Test
    fun `module not in project - the fix adds it to the list or makes the list`() {
        // Three kinds of project file are covered: a flow list in p, a YAML file without a modules
        // key in q, and an Amper project file in r.
        project("app")
        val lib = file("p/lib/module.yaml", "product: { type: lib, platforms: [ jvm ] }")
        dir.resolve("p/lib/src").createDirectories()
        assertEquals(listOf("The module is not listed in the project file"), problems(lib))
        applyAt(lib, "product", "Add the module to the project file")
        // The new entry joins the flow-style list in the same style.
        assertEquals("modules: [ ./app, ./lib ]", dir.resolve("p/project.yaml").readText())
        assertEquals(emptyList(), problems(lib))

        file("q/amper", "")
        file("q/project.yaml", "# q\nsettings:\n  jvm:\n    release: 17\n")
        val app = file("q/app/module.amper", "product = jvmApp")
        dir.resolve("q/app/src").createDirectories()
        applyAt(app, "product", "Add the module to the project file")
        // With no modules key, a block list is appended after the existing content, leaving the
        // comment and settings untouched.
        assertEquals("# q\nsettings:\n  jvm:\n    release: 17\nmodules:\n  - ./app", dir.resolve("q/project.yaml").readText())

        file("r/amper", "")
        file("r/project.amper", "modules {\n  \"./app\"\n}")
        val tools = file("r/tools/module.amper", "product = jvmApp")
        dir.resolve("r/tools/src").createDirectories()
        applyAt(tools, "product", "Add the module to the project file")
        // In the Amper project file, the quoted path is added as the last entry before the closing
        // brace.
        assertTrue(dir.resolve("r/project.amper").readText().endsWith("\n  \"./tools\"\n}"))
    }

    @Test
    fun `android versions - the prefix is replaced by the number`() {
        project("app", "b")
        val app = file("p/app/module.yaml", "product: android/app\nsettings:\n  android:\n    minSdk: android-21\n    targetSdk: 34")
        val b = file("p/b/module.amper", "product = androidApp\nsettings {\n  android {\n    minSdk = \"android-21\"\n  }\n}")
        // Only the YAML module's problems are checked; targetSdk 34 has no prefix and is not
        // reported.
        assertEquals(listOf("The 'android-' prefix is deprecated"), problems(app))
        applyAt(app, "minSdk", "Replace with the Android API level")
        assertEquals("product: android/app\nsettings:\n  android:\n    minSdk: 21\n    targetSdk: 34", app.readText())
        // In the Amper module, the quoted string becomes a bare number.
        applyAt(b, "minSdk", "Replace with the Android API level")
        assertEquals("product = androidApp\nsettings {\n  android {\n    minSdk = 21\n  }\n}", b.readText())
    }

    @Test
    fun `compose without dependencies - the fix adds them where the product needs them`() {
        project("lib", "app")
        // The lib has an empty dependencies key to fill, while the app has no dependencies block
        // at all.
        val lib = file("p/lib/module.yaml", "product:\n  type: lib\n  platforms: [jvm]\n\ndependencies:\n\nsettings:\n  compose: enabled\n")
        val app = file("p/app/module.amper", "product = jvmApp\n\nsettings {\n  compose {\n    enabled = true\n  }\n}\n")
        assertEquals(listOf("Compose is enabled, but no Compose dependencies are declared"), problems(lib))
        applyAt(lib, "compose", "Add Compose dependencies")
        // For a lib, the common Compose libraries go under dependencies and the desktop one under
        // a new dependencies@jvm block inserted after it.
        assertEquals("product:\n  type: lib\n  platforms: [jvm]\n\ndependencies:\n  - \$compose.foundation\n  - \$compose.material3\n\n" +
            "dependencies@jvm:\n  - \$compose.desktop.currentOs\n\nsettings:\n  compose: enabled", lib.readText())
        applyAt(app, "compose", "Add Compose dependencies")
        assertEquals(emptyList(), problems(app))
        // For the jvm app, all three go into one new dependencies block placed before settings.
        assertTrue("dependencies {\n  \"\$compose.foundation\"\n  \"\$compose.material3\"\n  \"\$compose.desktop.currentOs\"\n}\n\nsettings" in app.readText())
    }

    @Test
    fun `a module with none of these problems shows no warning`() {
        // The module passes every check above: the project lists it through the * glob, src
        // exists, minSdk is a plain number, and Compose has a dependency.
        file("p/amper", "")
        file("p/project.yaml", "modules:\n  - \"*\"")
        dir.resolve("p/app/src").createDirectories()
        val app = file("p/app/module.yaml", "product: android/app\ndependencies:\n  - \$compose.foundation\nsettings:\n  compose: enabled\n  android:\n    minSdk: 21")
        assertEquals(emptyList(), problems(app))
    }
}
