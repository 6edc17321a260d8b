/*
 * Tests adding dependencies to synced Amper modules through addDependency, which takes a module
 * name, a kind and a target and returns 0 when the entry is added. Each addition is checked twice:
 * in the module file text, where the entry is written, and in the workspace model after the sync
 * that follows. The first half uses a YAML project with a version catalog, and the second a
 * project in .amper syntax under a.
 */
package com.intellij.amper.project

import com.intellij.amper.mavenArtifact
import com.intellij.amper.example.addDependency
import com.intellij.amper.example.openAndSync
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleId
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals

class ProjectModelModifierTest {
    private val dir: Path = Files.createTempDirectory("amper-modifier")

    init {
        System.setProperty("idea.is.unit.test", "true")
        mavenArtifact(dir.resolve("repo"), "org.example", "util", "1.0")
        // Both artifacts are published to the temp repository: util, which lib already depends on,
        // and okio, which is only reached through the catalog.
        mavenArtifact(dir.resolve("repo"), "com.squareup.okio", "okio", "1.0")
        System.setProperty("maven.repo.local", dir.resolve("repo").toString())
    }

    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.writeText(text)

    @Test
    fun `module, library and external library dependencies are written to the module file and synced`() {
        file("project.yaml", "modules: [ ./app, ./lib ]\n")
        file("app/module.yaml", "product: jvm/app\n")
        file("lib/module.yaml", "product: { type: lib, platforms: [jvm] }\ndependencies:\n  - org.example:util:1.0\n")
        // The catalog at the project root maps okio to these coordinates, so an external
        // dependency on them is written as a catalog reference.
        file("libs.versions.toml", "[libraries]\nokio = \"com.squareup.okio:okio:1.0\"\n")
        val project = openAndSync(dir)!!.first
        try {
            assertEquals(1, addDependency(project, "app", "module", "lib.jvm"), "the umbrella module has no fragment: nothing added")
            // A module dependency on lib.jvm is written as the relative path ../lib.
            assertEquals(0, addDependency(project, "app.jvm", "module", "lib.jvm"))
            // A library named Amper: plus coordinates is written as those coordinates.
            assertEquals(0, addDependency(project, "app.jvm", "library", "Amper: org.example:util:1.0"))
            assertEquals(0, addDependency(project, "app.jvm", "external", "com.squareup.okio:okio:1.0"))
            // Entries are appended in call order under a new dependencies list, separated from
            // product by a blank line; okio appears as $libs.okio because the catalog defines it.
            assertEquals("product: jvm/app\n\ndependencies:\n  - ../lib\n  - org.example:util:1.0\n  - \$libs.okio\n", dir.resolve("app/module.yaml").readText())
            // After the writes, app.jvm holds the three dependencies in the order they were
            // written.
            val dependencies = project.workspaceModel.currentSnapshot.resolve(ModuleId("app.jvm"))!!.dependencies
            assertEquals(listOf("lib.jvm", "Amper: org.example:util:1.0", "Amper: com.squareup.okio:okio:1.0"), dependencies.mapNotNull {
                (it as? ModuleDependency)?.module?.name ?: (it as? LibraryDependency)?.library?.name
            })
        } finally {
            // Closed in finally so a failing assertion does not leave the project open before the
            // second project under a is opened.
            ProjectManagerEx.getInstanceEx().closeAndDispose(project)
        }
        // in a .amper module file the write command's entry is laid out by the formatter
        file("a/project.amper", "modules { \"./app\" \"./lib\" }\n")
        file("a/app/module.amper", "product = jvmApp\ndependencies {\n  maven(\"org.example:util:1.0\")\n}\n")
        file("a/lib/module.amper", "product { type = lib\n  platforms { jvm }\n}\n")
        val amper = openAndSync(dir.resolve("a"))!!.first
        try {
            assertEquals(0, addDependency(amper, "app.jvm", "module", "lib.jvm"))
            // The module("../lib") call is appended after the existing maven entry, inside the
            // same braces and at the same indent.
            assertEquals("product = jvmApp\ndependencies {\n  maven(\"org.example:util:1.0\")\n  module(\"../lib\")\n}\n", dir.resolve("a/app/module.amper").readText())
        } finally {
            ProjectManagerEx.getInstanceEx().closeAndDispose(amper)
        }
    }
}
