/*
 * Tests the Amper sync that turns build files into IDE state. Opening a directory links it,
 * fragments become workspace modules with module and library dependencies, and the app module gets
 * a run configuration. A sync superseded by a newer request reports cancellation, settings and
 * version catalogs shape library roots and coordinates, and repeated library dependencies merge.
 * Most tests open the same two-module project through openAndSync, which yields the project and
 * the sync result, and record the project for close. The util artifact, with an empty sources jar
 * beside it, is in a temp repository set as Maven's local one.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.mavenArtifact
import com.intellij.amper.example.openAndSync
import com.intellij.amper.project.AmperOpenProjectProcessor
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.settings.AmperSystemSettings
import com.intellij.execution.RunManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.entities
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SyncTest {
    private val dir: Path = Files.createTempDirectory("amper-sync")
    private val projects = mutableListOf<Project>()

    init {
        System.setProperty("idea.is.unit.test", "true")
        mavenArtifact(dir.resolve("repo"), "org.example", "util", "1.0")
        // Empty sources jar next to the artifact, which the download-sources test expects to be
        // attached as a SOURCES root.
        dir.resolve("repo/org/example/util/1.0/util-1.0-sources.jar").writeText("")
        System.setProperty("maven.repo.local", dir.resolve("repo").toString())
    }

    @AfterTest
    fun close() = projects.forEach { ProjectManagerEx.getInstanceEx().closeAndDispose(it) }

    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.writeText(text.trimIndent())

    private fun twoModules(): Path {
        file("p/project.yaml", "modules: [ ./app, ./lib ]")
        // app depends on lib, on util, and on org.example:missing:2.0, which is not in the
        // repository.
        file("p/app/module.yaml", """
            product: jvm/app
            dependencies:
              - ../lib
              - org.example:util:1.0
              - org.example:missing:2.0
        """)
        // lib takes util as compile-only, which the sync maps to PROVIDED scope.
        file("p/lib/module.yaml", "product: { type: lib, platforms: [jvm] }\ndependencies:\n  - org.example:util:1.0: compile-only")
        dir.resolve("p/app/src").createDirectories()
        dir.resolve("p/lib/src").createDirectories()
        return dir.resolve("p")
    }

    @Test
    fun `opening a directory links it as the project root`() {
        val root = twoModules()
        // assertNotNull fails when opening returns nothing and passes the pair on.
        val (project, _) = assertNotNull(openAndSync(root)).also { projects += it.first }
        val manager = AmperProjectManager.getInstance(project)
        assertTrue(manager.isAmperProject)
        // Both sides are resolved to real paths so symbolic links in the temp location don't break
        // the comparison.
        assertEquals(root.toRealPath(), manager.projectRoot.toRealPath())
        // The repository directory holds no Amper files, so the open processor declines it.
        assertFalse(AmperOpenProjectProcessor().canOpenProject(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("repo"))!!))
    }

    @Test
    fun `sync makes fragment modules with their module and library dependencies`() {
        val (project, result) = assertNotNull(openAndSync(twoModules())).also { projects += it.first }
        // The sync succeeds even though app lists the artifact missing from the repository.
        assertEquals(AmperSyncResult.SUCCESS, result)
        val snapshot = project.workspaceModel.currentSnapshot
        val modules = snapshot.entities<ModuleEntity>().associateBy { it.name }
        // Each module gets an umbrella entity plus jvm and jvmTest fragments, and the root
        // directory gets a module named after it with (root).
        assertEquals(setOf("app", "app.jvm", "app.jvmTest", "lib", "lib.jvm", "lib.jvmTest", "p (root)"), modules.keys)
        val app = modules.getValue("app.jvm")
        val util = LibraryId("Amper: org.example:util:1.0", LibraryTableId.ProjectLibraryTableId)
        // Module dependencies point at fragments, not umbrella modules, in COMPILE scope.
        assertTrue(ModuleDependency(ModuleId("lib.jvm"), false, DependencyScope.COMPILE, false) in app.dependencies)
        assertTrue(LibraryDependency(util, false, DependencyScope.COMPILE) in app.dependencies)
        // lib's compile-only util is its only library dependency, in PROVIDED scope.
        assertEquals(listOf(LibraryDependency(util, false, DependencyScope.PROVIDED)), modules.getValue("lib.jvm").dependencies.filterIsInstance<LibraryDependency>())
        // app.jvm's only content root is app/src; only the URL part after /p/ is compared, so the
        // temp prefix drops out.
        assertEquals(listOf("app/src"), app.contentRoots.map { it.url.url.substringAfter("/p/") })
        val library = snapshot.entities<LibraryEntity>().single { it.name == util.name }
        // The library's single root is inside the jar from the temp repository, as a jar URL
        // ending in !/.
        assertTrue(library.roots.single().url.url.endsWith("util-1.0.jar!/"))
        // single fails unless exactly one run configuration exists, and it is named after the app
        // module.
        val run = RunManager.getInstance(project).allSettings.single()
        assertEquals("app", run.name)
        // The one Amper model entity in the store records app's product type as JVM_APP.
        assertEquals(AmperModel.Fragment.ProductType.JVM_APP, project.workspaceModel.currentSnapshot
            .entities<com.intellij.amper.project.entities.AmperModelEntity>().single().model.modules.first { it.name == "app" }.type)
    }

    @Test
    fun `a sync superseded by a newer request ends as cancelled for its caller`() {
        val root = twoModules()
        val (project, _) = assertNotNull(openAndSync(root)).also { projects += it.first }
        val manager = AmperSyncManager.getInstance(project)
        // The explicit reload is the sync the test awaits and expects to be cancelled.
        val task = AmperSyncTaskDescriptor(root, explicitReload = true)
        project.messageBus.connect().subscribe(AmperSyncListener.TOPIC, object : AmperSyncListener {
            override fun syncStarted(started: AmperSyncTaskDescriptor) {
                // Other syncs, including the one scheduled below, are ignored, so only one newer
                // request is made.
                if (started.id != task.id) return
                manager.scheduleSync(AmperSyncTaskDescriptor(root, explicitReload = false))
                // The UI thread is kept busy, so the newer request comes while this sync waits to save the documents.
                runInEdt { Thread.sleep(500) }
            }
        })
        // The awaited sync returns CANCELLED rather than throwing, and the timeout stops a hang
        // from blocking the run.
        assertEquals(AmperSyncResult.CANCELLED, runBlocking { withTimeout(60_000) { manager.sync(task) } })
    }

    @Test
    fun `the download-sources setting attaches a library's local sources jar`() {
        // A global setting, reset in finally so other tests see it off.
        AmperSystemSettings.isDownloadSources = true
        try {
            val (project, _) = assertNotNull(openAndSync(twoModules())).also { projects += it.first }
            val library = project.workspaceModel.currentSnapshot.entities<LibraryEntity>().single { it.name == "Amper: org.example:util:1.0" }
            // With the setting on, the library gets the sources jar as a SOURCES root after its
            // CLASSES root.
            assertEquals(listOf("CLASSES", "SOURCES"), library.roots.map { it.type.name })
        } finally {
            AmperSystemSettings.isDownloadSources = false
        }
    }

    @Test
    fun `catalog references take their coordinates from libs versions toml`() {
        // The catalog sits under gradle/ and uses a version reference plus a trailing comment that
        // must be skipped.
        file("c/gradle/libs.versions.toml", """
            [versions]
            util = "1.0" # comment
            [libraries]
            util-core = { module = "org.example:util", version.ref = "util" }
        """)
        // The key util-core is referenced as $libs.util.core, with the hyphen read as a dot.
        file("c/module.yaml", "product: { type: lib, platforms: [jvm] }\ndependencies: [ \"${'$'}libs.util.core\" ]")
        val (project, result) = assertNotNull(openAndSync(dir.resolve("c"))).also { projects += it.first }
        assertEquals(AmperSyncResult.SUCCESS, result)
        val util = LibraryId("Amper: org.example:util:1.0", LibraryTableId.ProjectLibraryTableId)
        val modules = project.workspaceModel.currentSnapshot.entities<ModuleEntity>()
        // Any module may hold the dependency, since the test doesn't name the fragment.
        assertTrue(modules.any { LibraryDependency(util, false, DependencyScope.COMPILE) in it.dependencies })
    }

    @Test
    fun `an exported library dependency replaces its non-exported twin`() {
        // Empty in-memory store with one module, so the contributor runs without a project.
        val storage = MutableEntityStorage.create()
        val module = storage.addEntity(ModuleEntity("m", emptyList(), com.intellij.amper.project.entities.AmperProjectLibraryEntitySource))
        val id = LibraryId("l", LibraryTableId.ProjectLibraryTableId)
        val contributor = AmperDependenciesSyncContributor(org.jetbrains.amper.dependency.resolution.ResolutionLevel.LOCAL)
        // The same library is added three times: plain, exported, then plain again.
        contributor.addDependencies(module, listOf(LibraryDependency(id, false, DependencyScope.COMPILE)), storage)
        contributor.addDependencies(module, listOf(LibraryDependency(id, true, DependencyScope.COMPILE)), storage)
        contributor.addDependencies(module, listOf(LibraryDependency(id, false, DependencyScope.COMPILE)), storage)
        // The exported entry replaces the first and the third adds nothing, leaving one exported
        // dependency.
        assertEquals(listOf(LibraryDependency(id, true, DependencyScope.COMPILE)), storage.resolve(ModuleId("m"))!!.dependencies)
    }
}
