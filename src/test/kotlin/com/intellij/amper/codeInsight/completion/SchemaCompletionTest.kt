/*
 * Tests completion driven by the module schema. It covers catalog references, module paths, main
 * classes, nested setting keys whose parent keys get written too, and references to parameters of
 * a plug-in's task actions. Both tests write into the same project directory p, and the local
 * `complete` removes p/.idea before each run.
 */
package com.intellij.amper.codeInsight.completion

import com.intellij.amper.output
import com.intellij.amper.example.complete
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SchemaCompletionTest {
    private val dir: Path = Files.createTempDirectory("amper-schema-completion")

    init {
        System.setProperty("idea.is.unit.test", "true")
        System.setProperty("maven.repo.local", dir.resolve("repo").createDirectories().toString())
    }

    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text) }

    /** What `complete` prints after the first [at] in [path] (choosing [item]), the sync's lines too. */
    private fun complete(path: Path, at: String, item: String? = null): String {
        // Removes p/.idea so that each completion opens the project without what an earlier run
        // left there.
        dir.resolve("p/.idea").toFile().deleteRecursively()
        // Puts the caret just past the first [at]; for "mainClass: ", that is after the trailing
        // space.
        return output { complete(path, path.readText().indexOf(at) + at.length, item) }
    }

    @Test
    fun `value completion - catalog entries, modules, main classes, and nested keys that write their parents (J35)`() {
        file("p/project.yaml", "modules: [ ./app, ./lib ]\n")
        file("p/libs.versions.toml", "[libraries]\nokio = \"com.squareup.okio:okio:3.9.0\"\n")
        file("p/lib/module.yaml", "product: jvm/lib\n")
        file("p/app/src/com/example/Main.java", "package com.example;\n\npublic class Main {\n    public static void main(String[] args) {}\n}\n")
        file("p/app/src/Other.java", "public class Other {\n    void main() {}\n}\n")
        val app = file("p/app/module.yaml", "product: jvm/app\ndependencies:\n  - \$li\n  - .\nsettings:\n  jvm:\n    mainClass: \n")
        assertTrue("\$libs.okio\n" in complete(app, "\$li"))
        assertTrue("../lib (lib)\n" in complete(app, "- ."))
        // com.example.Main must be the last item offered.
        assertTrue(complete(app, "mainClass: ").endsWith("com.example.Main (Main)\n"))
        val nested = file("p/lib/module.yaml", "product: jvm/lib\nsettings:\n  compose: enabled\n  jvm:\n    release: 21\n  mai\n  vers\n")
        complete(nested, "mai", "jvm.mainClass")
        complete(nested, "vers", "compose.version")
        // Choosing jvm.mainClass adds the key under the existing jvm map. Choosing compose.version
        // turns the scalar "compose: enabled" into a map with "enabled: true" and the new key.
        assertEquals("product: jvm/lib\nsettings:\n  compose:\n    enabled: true\n    version: \n  jvm:\n    release: 21\n    mainClass: \n", nested.readText())
    }

    @Test
    fun `reference completion - in a plug-in file, the referable values of its task actions, after a typed path too (J36)`() {
        file("p/project.yaml", "modules: [ ./plug ]\n")
        file("p/plug/module.yaml", "product: jvm/amper-plugin\n")
        file("p/plug/src/Tasks.kt", "@TaskAction\nfun generate(@Output outputDir: Path, count: Int = 1) {}\n\n@TaskAction\nfun print(message: String) {}\n")
        // In plugin.yaml, task show holds an empty `${` reference and task again holds a partly
        // typed reference path.
        val plugin = file("p/plug/plugin.yaml", "tasks:\n  gen:\n    action:\n      outputDir: build\n  show:\n    action:\n      message: \${\n  again:\n    action:\n      message: \${gen.action.o}\n")
        // The parameters of the task action generate are offered under the task name gen, each
        // typed [string].
        assertTrue(complete(plugin, "\${").endsWith("gen.action.count  [string]\ngen.action.outputDir  [string]\n"))
        complete(plugin, "\${gen.action.o", "outputDir")
        assertTrue("message: \${gen.action.outputDir}\n" in plugin.readText())
    }
}
