/*
 * Builds small Amper project trees under a fresh temporary directory, opens them in the IDE and
 * checks what it reports. The metrics helper opens a plain project, takes the single registered
 * project usages collector and turns its metrics into strings, so each test compares whole metric
 * lines as a set. Every opened project goes into projects and is closed and disposed after each
 * test.
 */
package com.intellij.amper.statistic

import com.intellij.amper.example.openAndSync
import com.intellij.amper.example.openPlain
import com.intellij.amper.example.template
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class StatisticsTest {
    /**
     * Resolved to its real path, so dir and every path built from it contain no symbolic links.
     */
    private val dir: Path = Files.createTempDirectory("amper-stats").toRealPath()
    private val projects = mutableListOf<Project>()

    init {
        System.setProperty("idea.is.unit.test", "true")
        // Sets the local Maven repository to a folder created inside this test's own temporary
        // directory.
        System.setProperty("maven.repo.local", dir.resolve("repo").createDirectories().toString())
    }

    @AfterTest
    fun close() = projects.forEach { ProjectManagerEx.getInstanceEx().closeAndDispose(it) }

    /**
     * Writes text, empty by default, to a path relative to dir, creating missing parent folders
     * first and replacing any existing file.
     */
    private fun file(path: String, text: String = "") = dir.resolve(path).apply { parent.createDirectories() }.writeText(text)

    private fun metrics(root: String): Set<String> {
        val project = openPlain(dir.resolve(root)).also { projects += it }
        // single fails the test unless exactly one collector is registered under this extension
        // point.
        val collector = ExtensionPointName<ProjectUsagesCollector>("com.intellij.statistics.projectUsagesCollector").extensionList.single()
        return collector.getMetrics(project).map { it.toString() }.toSet()
    }

    @Test
    fun `two-module project reports its module files and platform shares by product type`() {
        file("p/project.yaml", "modules: [ ./app, ./lib ]")
        file("p/app/module.yaml", "product: jvm/app")
        file("p/lib/module.yaml", "product: { type: lib, platforms: [jvm, wasmJs] }")
        // The expected shares fit a count over both modules: jvm is in 2 of 2 (100) and wasmJs,
        // expected lowercased, in 1 of 2 (50).
        assertEquals(setOf(
            "project: amper_project=true, amper_module_files=2, amper_template_files=0, gradle_files=0, gradle_interop=false",
            "platforms: module=[{type=app, platform_name=jvm, platform_percent=100}, {type=lib, platform_name=jvm, platform_percent=100}, " +
                "{type=lib, platform_name=wasmjs, platform_percent=50}]",
        ), metrics("p"))
    }

    @Test
    fun `templates and Gradle files count, hidden and build directories do not, Gradle alone is no Amper project`() {
        file("g/settings.gradle.kts")
        assertEquals(setOf("project: amper_project=false"), metrics("g"))
        file("q/common.module-template.yaml", "settings: {}")
        file("q/settings.gradle.kts")
        file("q/app/build.gradle.kts")
        file("q/app/module.yaml", "product: jvm/app")
        file("q/build/module.yaml", "product: jvm/app")
        file("q/.gradle/x/build.gradle", "")
        // Only app/module.yaml and the two .kts files are expected to count, not those under build
        // or .gradle, and just the line starting with project: is compared.
        assertEquals("project: amper_project=true, amper_module_files=1, amper_template_files=1, gradle_files=2, gradle_interop=true",
            metrics("q").first { it.startsWith("project:") })
    }

    @Test
    fun `module file created from the Amper template syncs as a JVM app`() {
        assertEquals(0, template(dir.resolve("t")))
        // The project is recorded before the result is checked, so it is still closed if the sync
        // assertion fails.
        val (project, result) = assertNotNull(openAndSync(dir.resolve("t"))).also { projects += it.first }
        assertEquals(AmperSyncResult.SUCCESS, result)
        val module = project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).single { it.name == "t.jvm" }
        assertEquals("JAVA_MODULE", module.type?.name)
    }
}
