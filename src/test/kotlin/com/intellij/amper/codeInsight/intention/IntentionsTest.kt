/*
 * Applies Amper intentions by their text at a word in YAML and Amper module files and checks the
 * files and folders they leave behind. The cases are creating source and test folders for a
 * platform, and moving settings and dependencies into a module template. Each test expects 0 where
 * the intention should act and 1 where it should not. The move tests compare the modules a fresh
 * sync reports before and after the edits, so a move must leave the resulting model unchanged.
 */
package com.intellij.amper.codeInsight.intention

import com.intellij.amper.syncedModules
import com.intellij.amper.example.apply
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.isDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class IntentionsTest {
    private val dir: Path = Files.createTempDirectory("amper-intentions")

    init {
        System.setProperty("idea.is.unit.test", "true")
        System.setProperty("maven.repo.local", dir.resolve("repo").createDirectories().toString())
    }

    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text) }

    /** Applies [text] at the first [at] in [file], answering the dialog it may show with [answer]. */
    private fun apply(file: Path, at: String, text: String, answer: String = ""): Int {
        // The answer plus a newline replaces standard input for the dialog. The Int offset, one
        // character into the word, makes the next call resolve to the imported apply instead of
        // this one.
        System.setIn(ByteArrayInputStream("$answer\n".toByteArray()))
        return apply(file, file.readText().indexOf(at) + 1, text)
    }

    /** The modules of [root] as a first open (without the project the edits linked) syncs them. */
    private fun modules(root: Path): Map<String, String> {
        // Deleting .idea first gives both syncs in a test the same starting state, so their
        // results can be compared with equals.
        root.resolve(".idea").toFile().deleteRecursively()
        return syncedModules(root)
    }


    @Test
    fun `create source folder - src@jvm and test@jvm for the jvm item of platforms, in YAML and Amper files`() {
        file("y/project.yaml", "modules: [ ./app ]")
        file("a/project.amper", "modules { \"./app\" }")
        // The first jvm in each file is the platforms item: in a flow list for YAML and in a block
        // for the Amper file.
        for (module in listOf(file("y/app/module.yaml", "product:\n  type: lib\n  platforms: [jvm, android]\n"),
            file("a/app/module.amper", "product {\n  type = lib\n  platforms { jvm android }\n}\n"))) {
            assertEquals(0, apply(module, "jvm", "Create source and test folders for 'jvm'"))
            assertTrue(module.resolveSibling("src@jvm").isDirectory() && module.resolveSibling("test@jvm").isDirectory())
        }
    }

    @Test
    fun `create source folder - only the missing folder, and only on an item of platforms`() {
        file("p/project.yaml", "modules: [ ./app ]")
        val module = file("p/app/module.yaml", "product:\n  type: lib\n  platforms: [jvm, android]\n")
        module.resolveSibling("src@android").createDirectories()
        // lib is the product type, not a platforms item, so 1 is expected.
        assertEquals(1, apply(module, "lib", "Create source and test folders for 'lib'"))
        // src@android already exists, so only the test folder is offered.
        assertEquals(0, apply(module, "android", "Create a test folder for 'android'"))
        assertTrue(module.resolveSibling("test@android").isDirectory())
        // With both folders present, the same intention is expected to give 1.
        assertEquals(1, apply(module, "android", "Create a test folder for 'android'"))
    }

    @Test
    fun `move to template - settings to a new template, a dependency to it then, the model stays`() {
        file("p/project.yaml", "modules: [ ./app, ./lib, ./util ]")
        file("p/lib/module.yaml", "product: { type: lib, platforms: [ jvm ] }")
        file("p/util/module.yaml", "product: { type: lib, platforms: [ jvm ] }")
        val app = file("p/app/module.yaml", "product: jvm/app\n\ndependencies:\n  - ../lib\n  - ../util: exported\n\nsettings:\n  jvm:\n    release: 17\n")
        val before = modules(dir.resolve("p"))
        // The answer common names p/common.module-template.yaml. The second move has no answer and
        // lands in that template, with ../lib rewritten to ./lib relative to p.
        assertEquals(0, apply(app, "settings", "Move to a template", answer = "common"))
        assertEquals(0, apply(app, "../lib", "Move to a template"))
        assertEquals("settings:\n  jvm:\n    release: 17\ndependencies:\n  - ./lib", dir.resolve("p/common.module-template.yaml").readText())
        // The moved dependency and the settings block leave the module, and an apply list
        // referencing the template is appended.
        assertEquals("product: jvm/app\n\ndependencies:\n  - ../util: exported\n\napply: [../common.module-template.yaml]", app.readText())
        assertEquals(before, modules(dir.resolve("p")))
    }

    @Test
    fun `move to template - an Amper statement under a context, an invocation, nested values merged and emptied parents gone`() {
        file("p/project.amper", "modules { \"./app\" \"./lib\" }")
        file("p/lib/module.amper", "product { type = lib\n  platforms { jvm }\n}\n")
        file("p/t/x.module-template.yaml", "settings@jvm:\n  jvm:\n    release: 11\n    target: 11\n")
        val app = file("p/app/module.amper",
            "product = \"jvm/app\"\n\ndependencies {\n  module(\"../lib\")\n}\n\n@jvm settings {\n  jvm { release = 17 }\n}\n")
        val before = modules(dir.resolve("p"))
        // The template already holds release 11 and target 11 under settings@jvm. The moved @jvm
        // release replaces 11 with 17, placed after target.
        assertEquals(0, apply(app, "release", "Move to a template", answer = "t/x"))
        assertEquals(0, apply(app, "module", "Move to a template"))
        assertEquals("settings@jvm:\n  jvm:\n    target: 11\n    release: 17\ndependencies:\n  - ../lib\n", dir.resolve("p/t/x.module-template.yaml").readText())
        // module("../lib") becomes the plain path ../lib in YAML, unchanged because p/t and p/app
        // sit at the same depth. The emptied dependencies and @jvm settings blocks are removed.
        assertEquals("product = \"jvm/app\"\n\napply = { \"../t/x.module-template.yaml\" }\n\n", app.readText())
        assertEquals(before, modules(dir.resolve("p")))
    }
}
