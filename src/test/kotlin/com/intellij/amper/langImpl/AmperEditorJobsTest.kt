/*
 * Tests editor jobs on Amper files written to a temp directory. Sync must give the same modules
 * for a project in .amper syntax as for its YAML form, and comment toggling, folding, focus zones
 * and formatting are each run through a helper that prints its result. output captures that
 * printed text for comparison. The helpers' integer returns signal rejection, as the last
 * assertion of the comment and format tests shows. The org.example:util:1.0 artifact is published
 * into the temp repository before Maven is pointed at it, so that dependency resolves from there.
 */
package com.intellij.amper.langImpl

import com.intellij.amper.syncedModules
import com.intellij.amper.mavenArtifact
import com.intellij.amper.output
import com.intellij.amper.example.comment
import com.intellij.amper.example.focus
import com.intellij.amper.example.fold
import com.intellij.amper.example.format
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class AmperEditorJobsTest {
    private val dir: Path = Files.createTempDirectory("amper-lang")

    init {
        System.setProperty("idea.is.unit.test", "true")
        mavenArtifact(dir.resolve("repo"), "org.example", "util", "1.0")
        System.setProperty("maven.repo.local", dir.resolve("repo").toString())
    }

    /**
     * Writes the trimmed text plus one trailing newline and returns the path, which is why every
     * expected output ends in a newline.
     */
    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text.trimIndent() + "\n") }

    /**
     * Synced modules keyed by name, leaving out any whose name contains root, such as the
     * per-directory root modules whose names would differ between the y and a layouts.
     */
    private fun modules(root: Path) = syncedModules(root).filterKeys { "root" !in it }


    @Test
    fun `amper project and module files sync into the modules their yaml twins make`() {
        // The same two-module project is written in YAML under y and in Amper syntax under a.
        file("y/project.yaml", "modules: [ ./app, ./lib ]")
        file("y/app/module.yaml", "product: jvm/app\ndependencies: [ ../lib ]\ntest-dependencies@jvm: [ org.example:util:1.0 ]")
        file("y/lib/module.yaml", "product: { type: lib, platforms: [jvm] }")
        file("a/project.amper", "modules { \"./app\" \"./lib\" }")
        file("a/app/module.amper", "product = jvmApp\ndependencies { module(\"../lib\") }\n@jvm \"test-dependencies\" { maven(\"org.example:util:1.0\") }")
        file("a/lib/module.amper", "product { type = lib\n platforms { jvm } }")
        val amper = modules(dir.resolve("a"))
        // Both layouts must sync to equal module maps.
        assertEquals(modules(dir.resolve("y")), amper)
        assertEquals(setOf("app", "app.jvm", "app.jvmTest", "lib", "lib.jvm", "lib.jvmTest"), amper.keys)
        // The jvm-only test dependency lands in the app.jvmTest fragment.
        assertEquals(true, "util" in amper.getValue("app.jvmTest"))
    }

    @Test
    fun `comment toggles line comments and a block comment, and refuses a line the file lacks`() {
        val path = file("module.amper", "dependencies {\n  \"../lib\"\n\n    \"g:a:1\"\n}")
        assertEquals("dependencies {\n  // \"../lib\"\n\n  //   \"g:a:1\"\n}\n", output { comment(path, "2-4", false) })
        // A second run on the same lines removes the comments and restores the text.
        assertEquals("dependencies {\n  \"../lib\"\n\n    \"g:a:1\"\n}\n", output { comment(path, "2-4", false) })
        assertEquals("/*dependencies {\n  \"../lib\"\n\n    \"g:a:1\"\n}*/\n", output { comment(path, "1-5", true) })
        assertEquals("dependencies {\n  \"../lib\"\n\n    \"g:a:1\"\n}\n", output { comment(path, "1-5", true) })
        assertEquals(1, comment(path, "99", false))
    }

    @Test
    fun `fold regions cover multi-line objects, context blocks and comment runs`() {
        val path = file("module.amper", "// a\n// b\n\n// c\n@jvm @android {\n  settings { jvm { release = 17 } }\n}\n/* d */\nproduct {\n  type = lib\n}")
        // Adjacent line comments 1-2 fold together while the lone // c after a blank line gets no
        // region; the context block folds from 5 to 7, the one-line block comment still folds, the
        // one-line settings object does not, and the product placeholder shows its first key.
        assertEquals("lines 1-2: //...\nlines 5-7: @jvm @android [...]\nlines 8-8: /*...*/\nlines 9-11: {\"type\": ...}\n", output { fold(path) })
    }

    @Test
    fun `focus zones are the objects and context blocks, inner ones first`() {
        val path = file("module.amper", "@jvm {\n  settings { jvm { release = 17 } }\n}")
        assertEquals("lines 2-2: { release = 17 }\nlines 2-2: { jvm { release = 17 } }\nlines 1-3: @jvm {\n", output { focus(path) })
    }

    @Test
    fun `format lays out spaces and indents by the code style and its changed settings`() {
        val text = "product=  \"jvm/app\"\ndependencies{\n\"../lib\"\n      maven( \"g:a:1\" )\n}\nsettings {jvm {release=17}}\n"
        val path = file("module.amper", text)
        // Default style: one space around =, two-space indent inside braces, no spaces inside call
        // parentheses, and one-line objects stay on one line.
        assertEquals("product = \"jvm/app\"\ndependencies {\n  \"../lib\"\n  maven(\"g:a:1\")\n}\nsettings { jvm { release = 17 } }\n", output { format(path, emptyList()) })
        // The first format rewrote the file, so the original text is restored before formatting
        // again.
        path.writeText(text)
        // The overrides drop the space before = but keep the one after, put each object on its own
        // lines and indent by four.
        assertEquals("product= \"jvm/app\"\ndependencies {\n    \"../lib\"\n    maven(\"g:a:1\")\n}\nsettings {\n    jvm {\n        release= 17\n    }\n}\n",
            output { format(path, listOf("SPACE_BEFORE_EQ=false", "OBJECT_WRAPPING=WRAP_ALWAYS", "INDENT_SIZE=4")) })
        // With SPACE_BEFORE_COMMA=true the helper returns 2 instead of printing a result.
        assertEquals(2, format(path, listOf("SPACE_BEFORE_COMMA=true")))
    }
}
