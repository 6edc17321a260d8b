package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.example.apply
import com.intellij.amper.example.inspect
import com.intellij.amper.example.withFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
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

    private fun problems(path: Path): List<String> = withFile(path) { _, file -> inspect(file).map { it.descriptionTemplate } }!!

    @Test
    fun `no build system - the standalone fix downloads the wrappers, writes the project file and links it`() {
        val module = file("p/app/module.yaml", "product: jvm/app")
        assertEquals(listOf("No build system is configured for this Amper file"), problems(module))
        assertEquals(0, apply(module, 0, "Configure standalone Amper for several modules"))
        assertTrue(dir.resolve("p/amper").readText().startsWith("#!/bin/sh") && Files.isExecutable(dir.resolve("p/amper")))
        assertTrue(Files.exists(dir.resolve("p/amper.bat")))
        assertEquals("modules: \n  - app", dir.resolve("p/project.yaml").readText())
        assertTrue("isAmperProject\" value=\"true" in dir.resolve("p/.idea/amper.xml").readText())
        assertEquals(emptyList(), problems(module))
    }

    @Test
    fun `module not in project - the fix adds it to the list or makes the list`() {
        file("p/amper", "")
        file("p/project.yaml", "modules: [ ./app ]")
        file("p/app/module.yaml", "product: jvm/app")
        val lib = file("p/lib/module.yaml", "product: { type: lib, platforms: [ jvm ] }")
        assertEquals(listOf("The module is not listed in the project file"), problems(lib))
        assertEquals(0, apply(lib, 0, "Add the module to the project file"))
        assertEquals("modules: [ ./app, ./lib ]", dir.resolve("p/project.yaml").readText())
        assertEquals(emptyList(), problems(lib))

        file("q/amper", "")
        file("q/project.yaml", "# q\nsettings:\n  jvm:\n    release: 17\n")
        val app = file("q/app/module.yaml", "product: jvm/app")
        assertEquals(0, apply(app, 0, "Add the module to the project file"))
        assertEquals("# q\nsettings:\n  jvm:\n    release: 17\nmodules: \n  - ./app", dir.resolve("q/project.yaml").readText())
    }

    @Test
    fun `a module listed by a glob next to a wrapper has no problems`() {
        file("p/amper", "")
        file("p/project.yaml", "modules:\n  - \"*\"")
        assertEquals(emptyList(), problems(file("p/app/module.yaml", "product: jvm/app")))
    }
}
