/*
 * Tests that paths, template names, property keys, platform qualifiers and Maven coordinates in
 * Amper module and project files resolve, complete, are coloured and follow renames, in both YAML
 * and `.amper` syntax. Each test writes files into its own subdirectory of a temp directory, runs
 * an example command on them and checks the printed text. The `output` wrapper also fails the test
 * unless the command returns 0. The `init` block sets two system properties before any test runs:
 * the unit-test flag and a local Maven repository under the temp directory.
 */
package com.intellij.amper.codeInsight

import com.intellij.amper.output
import com.intellij.amper.example.colors
import com.intellij.amper.example.complete
import com.intellij.amper.example.rename
import com.intellij.amper.example.resolve
import com.intellij.amper.example.type
import com.intellij.amper.example.withFile
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.fileEditor.FileDocumentManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertTrue

class ReferencesCompletionTest {
    /**
     * Holds every test's files and the local Maven repository; tests keep apart by using their own
     * subdirectories (j32, fix, j33, j34, j37).
     */
    private val dir: Path = Files.createTempDirectory("amper-references")
    private val repo = dir.resolve("repo")

    init {
        // J34 switches this to "false" for its block and restores it in its `finally`, so the
        // other tests always see "true".
        System.setProperty("idea.is.unit.test", "true")
        System.setProperty("maven.repo.local", repo.toString())
        // Two okio versions, one of them a pre-release, let J34 check the order of version items
        // and that only 3.9.0 carries the [Stable] tag.
        for (version in listOf("3.9.0", "3.10.0-alpha1")) {
            file("repo/com/squareup/okio/okio/$version/okio-$version.pom", "<project/>")
            file("repo/com/squareup/okio/okio/$version/okio-$version.jar", "")
        }
        // radiography exists only as an aar, while okio has jars; J34's Android module must list
        // radiography and not okio.
        file("repo/com/squareup/radiography/radiography/2.4/radiography-2.4.pom", "<project/>")
        file("repo/com/squareup/radiography/radiography/2.4/radiography-2.4.aar", "")
    }

    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text) }

    /**
     * The assertion runs before [delta] is added, so a missing text fails with the text as its
     * message instead of giving a shifted -1. For example, "  - \nrepo" plus 4 lands just after
     * the empty dependency item's "  - ".
     */
    private fun offset(path: Path, text: String, delta: Int = 0) = path.readText().indexOf(text).also { assertTrue(it >= 0, text) } + delta
    @Test
    fun `module paths, module dirs, templates and property keys resolve and complete, in both syntaxes (J32)`() {
        file("j32/project.yaml", "modules:\n  - ./app\n  - \n")
        file("j32/lib/module.yaml", "product: jvm/lib\n")
        file("j32/other/module.amper", "product = \"jvm/lib\"\n")
        file("j32/templates/jvm.module-template.yaml", "settings: {}\n")
        file("j32/local.properties", "# credentials\nrepo.user=alice\n")
        // The app module holds an empty `apply` item, one existing and one missing module path, an
        // empty dependency item, and credentials keys that point into local.properties.
        val app = file("j32/app/module.yaml", "product: jvm/app\napply:\n  - \ndependencies:\n  - ../lib\n  - ../nomod\n  - \n" +
            "repositories:\n  - url: https://example.org\n    credentials:\n      file: ../local.properties\n      usernameKey: repo.user\n")
        assertTrue("lib -> lib/module.yaml:1: product: jvm/lib" in output { resolve(app, offset(app, "../lib", 4)) })
        // The missing module directory resolves to nothing but offers a quick fix that creates its
        // module file.
        assertTrue("nomod -> nothing\n    fix: Create module file module.yaml" in output { resolve(app, offset(app, "nomod")) })
        // Both the YAML module lib and the `.amper` module other are offered, each shown as a
        // relative path with its directory name.
        assertTrue("../lib (lib)\n../other (other)\n" in output { complete(app, offset(app, "  - \nrepo", 4), null) })
        val project = dir.resolve("j32/project.yaml")
        assertTrue("lib\nother\n" in output { complete(project, offset(project, "  - \n", 4), null) })
        // "apply:\n  - " is 11 characters long (6 + 1 + 4), so the caret sits at the end of the
        // empty `apply` item.
        assertTrue("../templates/jvm.module-template.yaml (templates/jvm)\n"
            in output { complete(app, offset(app, "apply:\n  - ", 11), null) })
        assertTrue("repo.user -> local.properties:2: repo.user=alice" in output { resolve(app, offset(app, "repo.user")) })

        // Rewrites other/module.amper with one filled and one empty `module(...)` call, to repeat
        // the checks in `.amper` syntax.
        val amper = file("j32/other/module.amper", "product = \"jvm/lib\"\ndependencies {\n  module(\"../lib\")\n  module(\"\")\n}\n")
        assertTrue("lib -> lib/module.yaml:1" in output { resolve(amper, offset(amper, "../lib", 4)) })
        // Adding 2 to the offset of `("")` puts the caret between the two quotes.
        assertTrue("../app (app)\n../lib (lib)\n" in output { complete(amper, offset(amper, "(\"\")", 2), null) })
    }

    @Test
    fun `the module file fix makes the missing directories, and a renamed path names the directory`() {
        // ../libs/core has no directory yet, and the second item names a module file directly
        // instead of its directory.
        val app = file("fix/app/module.yaml", "product: jvm/app\ndependencies:\n  - ../libs/core\n  - ../lib/module.yaml\n")
        file("fix/project.yaml", "modules: [ ./app ]\n")
        withFile(app) { project, file ->
            val reference = file.findReferenceAt(offset(app, "core")) as AmperInternalDependencyFileReference
            // The holder is created on the fly, and the `single()` calls require exactly one
            // registered problem with exactly one fix.
            val holder = ProblemsHolder(file, true).apply { registerProblem(file, "unresolved", *reference.quickFixes!!) }
            holder.results.single().fixes.single().applyFix(project, holder.results.single())
            (file.findReferenceAt(offset(app, "module.yaml")) as AmperInternalDependencyFileReference).rename("../lib2/module.yaml")
            // Writes the edited documents to disk so that the `readText` calls after the block see
            // the changes.
            FileDocumentManager.getInstance().saveAllDocuments()
        }
        assertTrue(dir.resolve("fix/libs/core/module.yaml").exists())
        assertTrue("  - ../lib2\n" in app.readText())
        val tool = file("fix/tool/module.amper", "product = \"jvm/lib\"\ndependencies {\n  module(\"../libs/core\")\n}\n")
        assertTrue("--- libs/core/ (renamed to base/)\n" in output { rename(dir.resolve("fix/libs/core"), 0, "base") })
        assertTrue("  - ../libs/base\n" in app.readText() && "module(\"../libs/base\")" in tool.readText())
    }

    @Test
    fun `platform-qualified keys complete to the product's platforms and aliases, and their platforms are coloured (J33)`() {
        val module = file("j33/kmp/module.yaml", "product:\n  type: lib\n  platforms: [jvm, iosArm64]\naliases:\n  - jvmAndIos: [jvm, iosArm64]\n" +
            "settings@jvm+jvmAndIos: {}\ndependencies@\nsettings@jv\n")
        // "dependencies@" is 13 characters long, so the caret sits just after the '@'.
        val keys = output { complete(module, offset(module, "dependencies@", 13), null) }.lines()
        val expected = listOf("dependencies@jvm", "dependencies@ios", "dependencies@jvmAndIos")
        // Each expected key must start some line and be followed by two spaces, the separator
        // before an item's tail text such as "[Settings for jvm]".
        assertTrue(expected.all { key -> keys.any { it.startsWith("$key  ") } })
        assertTrue("settings@jvm  [Settings for jvm]\nsettings@jvmAndIos  " in output { complete(module, offset(module, "settings@jv\n", 11), null) })
        assertTrue("jvmAndIos -> kmp/module.yaml:5: jvmAndIos" in output { resolve(module, offset(module, "+jvmAndIos", 2)) })
        assertTrue("6:9 '@' DEFAULT_COMMA\n6:10 'jvm' DEFAULT_STRING\n6:13 '+' DEFAULT_NUMBER\n6:14 'jvmAndIos' DEFAULT_STRING"
            in output { colors(module) })
        // Choosing the item writes the key with a trailing colon.
        assertTrue("\ndependencies@jvm:\n" in output { complete(module, offset(module, "dependencies@", 13), "dependencies@jvm") })
    }

    @Test
    fun `dependency coordinates and versions complete from the local repository, a failed search gives nothing (J34)`() {
        val module = file("j34/app/module.yaml", "product: jvm/app\ndependencies:\n  - com.squ\n  - com.squareup.okio:okio:\n")
        System.setProperty("idea.is.unit.test", "false")
        try {
            // An offset of 7 past "com.squ" puts the caret at the end of the partial coordinate.
            assertTrue("com.squareup.okio:okio  [okio]\n" in output { complete(module, offset(module, "com.squ", 7), null) })
            // The pre-release is listed before 3.9.0, and only 3.9.0 is tagged [Stable].
            assertTrue("com.squareup.okio:okio:3.10.0-alpha1 (3.10.0-alpha1)\ncom.squareup.okio:okio:3.9.0 (3.9.0)  [Stable]\n"
                in output { complete(module, offset(module, "okio:okio:", 10), null) })
            val amper = file("j34/lib/module.amper", "product = \"jvm/app\"\ndependencies {\n  maven(\"com.squ\")\n}\n")
            // In `.amper` syntax, choosing the item replaces the text inside `maven("…")`.
            assertTrue("  maven(\"com.squareup.okio:okio\")\n}\n"
                in output { complete(amper, offset(amper, "com.squ", 7), "com.squareup.okio:okio") })
            // At the root of an Amper file the product's platforms choose the packages: an Android library's are aar ones.
            val droid = file("j34/droid/module.amper", "product {\n  type = \"lib\"\n  platforms { android }\n}\ndependencies {\n  maven(\"com.squ\")\n}\n")
            val items = output { complete(droid, offset(droid, "com.squ", 7), null) }
            // The item list is passed as the assertion's message, so a failure shows what was
            // offered.
            assertTrue("com.squareup.radiography:radiography  [radiography]\n" in items && "com.squareup.okio:okio  [okio]" !in items, items)
            // Choosing a coordinate in YAML appends ':' and reopens completion, which then offers
            // versions.
            assertTrue("  - com.squareup.okio:okio:\nCompletion pops up:\ncom.squareup.okio:okio:3.10.0-alpha1"
                in output { complete(module, offset(module, "com.squ", 7), "com.squareup.okio:okio") })
            // Points the repository at an empty regular file, so the search cannot succeed;
            // completion must then print "No completion items" and still return 0.
            System.setProperty("maven.repo.local", file("not-a-repository", "").toString())
            assertTrue("No completion items\n" in output { complete(module, offset(module, "com.squareup.okio:okio:\n", 7), null) })
        } finally {
            System.setProperty("idea.is.unit.test", "true")
            System.setProperty("maven.repo.local", repo.toString())
        }
    }

    @Test
    fun `typing dollar opens completion, slash and dot keep the lookup open (J37)`() {
        file("j37/project.amper", "modules {\n  \"./app\"\n  \"./lib\"\n}\n")
        file("j37/gradle/libs.versions.toml", "[libraries]\nokio = \"com.squareup.okio:okio:3.9.0\"\n")
        val amper = file("j37/lib/module.amper", "product = \"jvm/lib\"\ndependencies {\n  \"\"\n}\n")
        // Adding 1 to the offset puts the caret between the empty quotes; typing '$' there must
        // open completion with the catalog entry.
        assertTrue("Completion pops up:\n\$libs.okio\n" in output { type(amper, offset(amper, "\"\"", 1), '$') })
        val module = file("j37/app/module.yaml", "product: jvm/app\ndependencies:\n  - com.squ\n  - ../\n")
        // '.' extends the lookup's prefix instead of closing it. The same output must also report
        // that no new completion pops up.
        assertTrue("stays open, '.' added to the prefix\nNo completion pops up" in output { type(module, offset(module, "com.squ", 7), '.') })
        assertTrue("stays open, '/' added to the prefix" in output { type(module, offset(module, "../", 3), '/') })
        // Any other character, here ',', closes the lookup.
        assertTrue(": closes\n" in output { type(module, offset(module, "com.squ", 7), ',') })
    }
}
