/*
 * Checks the quick documentation of Amper module, template and project files. Each check prints
 * what doc shows at a word and matches HTML fragments in it: schema descriptions, the value a
 * setting takes in each module and platform with the file and line it comes from, version catalog
 * entries and bundled pages. Files are written without trimIndent, so the line numbers in the
 * expected fragments count lines of the literal text.
 */
package com.intellij.amper.codeInsight.documentation

import com.intellij.amper.output
import com.intellij.amper.example.doc
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertTrue

class DocumentationTest {
    private val dir: Path = Files.createTempDirectory("amper-doc")

    init {
        System.setProperty("idea.is.unit.test", "true")
        System.setProperty("maven.repo.local", dir.resolve("repo").createDirectories().toString())
    }

    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text) }

    /** What `doc` prints for the first [at] in [path]. */
    private fun doc(path: Path, at: String): String =
        output { doc(path, path.readText().indexOf(at) + 1) }.lines().dropWhile { !it.startsWith("Documentation: ") }.joinToString("\n")

    @Test
    fun `doc - schema text with the values in effect, catalog entries, bundled pages, in YAML and Amper files`() {
        file("p/project.yaml", "modules: [ ./lib, ./amp ]\n")
        file("p/libs.versions.toml", "[libraries]\nokio = \"com.squareup.okio:okio:3.9.0\"\n")
        val template = file("p/common.module-template.yaml", "settings:\n  jvm:\n    release: 17\n")
        // lib builds for jvm and android, takes release 17 from the template, and overrides it
        // with 21 only under settings@jvm, on its ninth line.
        val lib = file("p/lib/module.yaml", "product:\n  type: lib\n  platforms: [jvm, android]\napply: [ ../common.module-template.yaml ]\n" +
            "dependencies:\n  - \$libs.okio\nsettings@jvm:\n  jvm:\n    release: 21\npackaging: {}\n")
        val amp = file("p/amp/module.amper", "product = \"jvm/app\"\n@jvm settings {\n  compose { enabled = true }\n}\n")
        assertTrue("What the module produces" in doc(lib, "product"))
        assertTrue("<li>lib, jvm: <code>21</code> (lib/module.yaml:9)</li><li>lib, android: <code>17</code> (common.module-template.yaml:3)</li>" in doc(template, "release"))
        assertTrue("<li>lib, jvm: <code>21</code> (lib/module.yaml:9)</li></ul>" in doc(lib, "release"))
        assertTrue("<div class='definition'><pre>okio = \"com.squareup.okio:okio:3.9.0\"</pre></div>" in doc(lib, "okio"))
        assertTrue("<h1>Packaging</h1>" in doc(lib, "packaging"))
        assertTrue("<li>amp, jvm: <code>true</code> (amp/module.amper:3)</li>" in doc(amp, "enabled"))
    }
}
