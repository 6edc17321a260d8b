/*
 * Checks the gutter markers and go-to-implementation results for settings overridden across
 * templates, modules and platform contexts, printed as file:line text. A more specific value
 * overrides a less specific one: a module overrides its template, and a platform-qualified value
 * overrides the module's common one. Each expected string is compared after withoutSync filtering.
 */
package com.intellij.amper.codeInsight.markers

import com.intellij.amper.output
import com.intellij.amper.example.implementations
import com.intellij.amper.example.markers
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SettingsOverrideTest {
    private val dir: Path = Files.createTempDirectory("amper-markers")

    init {
        System.setProperty("idea.is.unit.test", "true")
        System.setProperty("maven.repo.local", dir.resolve("repo").toString())
    }

    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text) }

    /** What [action] prints, without the sync's lines. */
    private fun withoutSync(action: () -> Int): String =
        output(action).lines().filter { it.startsWith(" ") || it.contains(".yaml:") || it.contains(".amper:") || it == "No markers" }
            .joinToString("\n")

    @Test
    fun `a module's setting overrides its template's, and go to implementation leads there (J40)`() {
        file("j40/project.yaml", "modules:\n  - ./app\n  - ./lib\n")
        val template = file("j40/templates/common.module-template.yaml", "settings:\n  jvm:\n    release: 17\n")
        // release: 21 sits on the sixth line, matching app/module.yaml:6 in the expected output.
        val app = file("j40/app/module.yaml", "product: jvm/app\napply:\n  - ../templates/common.module-template.yaml\nsettings:\n  jvm:\n    release: 21\n")
        // lib applies no template, so nothing in it overrides or is overridden.
        val lib = file("j40/lib/module.yaml", "product: jvm/lib\nsettings:\n  jvm:\n    release: 11\n")
        assertEquals("app/module.yaml:6: release: Overriding settings\n    Overriding settings:\n        templates/common.module-template.yaml:3: 17",
            withoutSync { markers(app) })
        assertEquals("templates/common.module-template.yaml:3: release: Overridden settings\n    Implementations:\n        app/module.yaml:6: release: 21",
            withoutSync { markers(template) })
        assertEquals("Implementations of templates/common.module-template.yaml:3: release: 17:\n    app/module.yaml:6: release: 21",
            withoutSync { implementations(template, template.readText().indexOf("17")) })
        assertEquals("No markers", withoutSync { markers(lib) })
    }

    @Test
    fun `a platform's value overrides the common one, and modules applying one template never override each other`() {
        file("rules/project.yaml", "modules:\n  - ./a\n  - ./b\n")
        val template = file("rules/templates/t.module-template.yaml", "settings:\n  jvm:\n    release: 17\n")
        val a = file("rules/a/module.amper", "product = \"jvm/app\"\napply { \"../templates/t.module-template.yaml\" }\n" +
            "settings { jvm { release = 21 } }\n@jvm {\n  settings { jvm { release = 19 } }\n}\n")
        file("rules/b/module.yaml", "product: jvm/lib\napply:\n  - ../templates/t.module-template.yaml\nsettings:\n  jvm:\n    release: 11\n")
        assertEquals("Implementations of a/module.amper:3: release = 21:\n    a/module.amper:5: release = 19",
            withoutSync { implementations(a, a.readText().indexOf("21")) })
        // The template's 17 is overridden by all three module values, while b's 11 and a's values
        // are not listed as implementations of each other.
        assertEquals("Implementations of templates/t.module-template.yaml:3: release: 17:\n" +
            "    a/module.amper:3: release = 21\n    a/module.amper:5: release = 19\n    b/module.yaml:6: release: 11",
            withoutSync { implementations(template, template.readText().indexOf("17")) })
        // 19 is the most specific value, so its implementation list ends with none.
        assertTrue(withoutSync { implementations(a, a.readText().indexOf("19")) }.endsWith("none"))
    }
}
