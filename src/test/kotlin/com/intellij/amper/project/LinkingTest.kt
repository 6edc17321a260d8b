/*
 * Tests how a directory becomes, or stops being, a linked Amper project in the IDE. It covers the
 * unlinked-project aware, the link and add/remove actions, reloads driven by the external system
 * project tracker, and project view decoration. Most tests lay out the same two-module YAML
 * project under p and open it as a plain project through open, which records it for close. They
 * then link it through the aware or an action and read the sync result from awaitSync. Link state
 * and the project root are read back from AmperProjectManager, and synced modules from the
 * workspace model.
 */
package com.intellij.amper.project

import com.intellij.amper.mavenArtifact
import com.intellij.amper.AmperConstants
import com.intellij.amper.example.actions
import com.intellij.amper.example.amperBuildFiles
import com.intellij.amper.example.link
import com.intellij.amper.output
import com.intellij.amper.example.awaitSync
import com.intellij.amper.example.openPlain
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.openapi.Disposer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTracker
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemRefreshStatus
import com.intellij.openapi.externalSystem.autolink.ExternalSystemProjectLinkListener
import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.entities
import com.intellij.ui.SimpleTextAttributes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class LinkingTest {
    /**
     * Resolved to its real path so paths built from dir carry no symbolic links when compared with
     * paths the IDE reports, such as linked directories and the project root.
     */
    private val dir: Path = Files.createTempDirectory("amper-link").toRealPath()
    /**
     * Every project opened through open, disposed by close after the test.
     */
    private val projects = mutableListOf<Project>()

    init {
        System.setProperty("idea.is.unit.test", "true")
        // Publishes org.example:util:1.0 into the temp repository that the next line makes Maven's
        // local repository.
        mavenArtifact(dir.resolve("repo"), "org.example", "util", "1.0")
        System.setProperty("maven.repo.local", dir.resolve("repo").toString())
    }

    @AfterTest
    fun close() = projects.forEach { ProjectManagerEx.getInstanceEx().closeAndDispose(it) }

    /**
     * Writes the trimmed text without a trailing newline, creating parent directories.
     */
    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.writeText(text.trimIndent())

    /**
     * notes.yml is a YAML file that is not a build file, and app/src is the source directory the
     * decorator test inspects.
     */
    private fun twoModules(): Path {
        file("p/project.yaml", "modules: [ ./app, ./lib ]")
        file("p/app/module.yaml", "product: jvm/app\ndependencies: [ ../lib ]")
        file("p/app/notes.yml", "a: b")
        file("p/lib/module.yaml", "product: { type: lib, platforms: [jvm] }")
        dir.resolve("p/app/src").createDirectories()
        dir.resolve("p/lib/src").createDirectories()
        return dir.resolve("p")
    }

    private fun open(root: Path) = openPlain(root).also { projects += it }

    /**
     * The IDE's file for a path; the !! fails the test when it is not found.
     */
    private fun vfile(path: Path): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(path)!!

    /**
     * The single registered unlinked-project aware with Amper's system id; single fails on none or
     * several, and the getter queries the extension point on each use.
     */
    private val aware get() = ExternalSystemUnlinkedProjectAware.EP_NAME.extensionList.single { it.systemId == AmperConstants.systemId }

    @Test
    fun `the unlinked aware finds the build files, links, reports module dirs, stays linked on reopening and unlinks`() {
        val root = twoModules()
        val project = open(root)
        // Build files are the two module.yaml files and project.yaml in this order; notes.yml is
        // not one.
        assertEquals(listOf("app/module.yaml", "lib/module.yaml", "project.yaml"), amperBuildFiles(project, root).map { root.relativize(it.toNioPath()).toString() })
        assertFalse(aware.isLinkedProject(project, root.toString()))
        val linked = mutableListOf<String>()
        // Scopes the listener so it only records the link below and is removed right after.
        val listening = Disposer.newDisposable()
        aware.subscribe(project, object : ExternalSystemProjectLinkListener {
            override fun onProjectLinked(externalProjectPath: String) { linked += externalProjectPath }
        }, listening)
        // The link reports each module directory to listeners rather than the root, and the sync
        // it starts must succeed.
        assertEquals(AmperSyncResult.SUCCESS, awaitSync(project) { runBlocking { aware.linkAndLoadProjectAsync(project, root.toString()) } })
        Disposer.dispose(listening)
        // Compared as a set, so the order and repeats of notifications don't matter.
        assertEquals(setOf(root.resolve("app").toString(), root.resolve("lib").toString()), linked.toSet())
        assertTrue(aware.isLinkedProject(project, root.toString()))

        // Closing and opening again checks that the link is kept with the project.
        ProjectManagerEx.getInstanceEx().closeAndDispose(project)
        val reopened = open(root)
        assertTrue(aware.isLinkedProject(reopened, root.toString()))
        // dir is root's parent and not itself linked, so this unlink changes nothing.
        runBlocking { aware.unlinkProject(reopened, dir.toString()) }
        assertTrue(aware.isLinkedProject(reopened, root.toString()), "only the linked root unlinks")
        runBlocking { aware.unlinkProject(reopened, root.toString()) }
        assertFalse(aware.isLinkedProject(reopened, root.toString()))
        // After unlinking, the project root is the project's base path.
        assertEquals(Path.of(reopened.basePath!!), AmperProjectManager.getInstance(reopened).projectRoot)
    }

    @Test
    fun `link on a directory without Amper files fails its sync and ends, and actions serve a module file without a project file`() {
        dir.resolve("none").createDirectories()
        // The helper's output must report a failed sync for a directory with no Amper files, and
        // the call must return.
        assertTrue("Sync result: FAILURE" in output { link(dir.resolve("none")) })
        file("m/app/module.yaml", "product: jvm/app")
        // With only a module file and no project.yaml, the add action is offered and links the
        // project, per the line the helper prints.
        assertTrue("After \"Add File as Amper Project\" on module.yaml: linked true" in output { actions(dir.resolve("m")) })
    }

    @Test
    fun `a changed settings file of a root linked below the project dir reloads it and the status follows the sync`() {
        val root = twoModules()
        // The project is opened at dir while the root linked next is p, one level below it.
        val project = open(dir)
        assertEquals(AmperSyncResult.SUCCESS, awaitSync(project) { runBlocking { aware.linkAndLoadProjectAsync(project, root.toString()) } })
        // What the start-up activity does outside unit-test mode.
        val projectAware = AmperProjectAware(project)
        val tracker = ExternalSystemProjectTracker.getInstance(project)
        // The manager is passed as the registration's parent disposable; activation enables
        // tracking for the id, and scheduling processes pending changes.
        tracker.register(projectAware, AmperProjectManager.getInstance(project))
        tracker.activate(projectAware.projectId)
        tracker.scheduleChangeProcessing()
        assertNull(tracker.getStatus(projectAware.projectId), "nothing changed, no reload")

        // Adding util to app's dependencies changes a settings file the tracker must notice.
        file("p/app/module.yaml", "product: jvm/app\ndependencies: [ ../lib, org.example:util:1.0 ]")
        // Scheduling happens inside awaitSync's block, so the result returned is that of the
        // reload it starts.
        val result = awaitSync(project) {
            tracker.scheduleChangeProcessing()
            assertTrue(tracker.isTracked(projectAware.projectId))
        }
        assertEquals(AmperSyncResult.SUCCESS, result)
        assertEquals(ExternalSystemRefreshStatus.SUCCESS, tracker.getStatus(projectAware.projectId))
        // The new library appears on the app.jvm fragment module under the Amper: prefix.
        val app = project.workspaceModel.currentSnapshot.entities<ModuleEntity>().single { it.name == "app.jvm" }
        assertTrue(app.dependencies.any { it is LibraryDependency && it.library.name == "Amper: org.example:util:1.0" })

        // Listing a module directory that does not exist makes the reload fail, and the tracker
        // status follows to FAILURE.
        file("p/project.yaml", "modules: [ ./app, ./lib, ./gone ]")
        assertEquals(AmperSyncResult.FAILURE, awaitSync(project) { tracker.scheduleChangeProcessing() })
        assertEquals(ExternalSystemRefreshStatus.FAILURE, tracker.getStatus(projectAware.projectId))
    }

    @Test
    fun `add links on a project file of a plain project and remove unlinks on the linked root's project file only`() {
        val root = twoModules()
        val project = open(root)
        val add = ActionManager.getInstance().getAction("Amper.AddFileAsProject")!!
        val remove = ActionManager.getInstance().getAction("Amper.RemoveFileAsProject")!!
        // Data context carrying only the project and the chosen file.
        fun event(path: Path) = AnActionEvent(SimpleDataContext(mapOf(CommonDataKeys.PROJECT to project, CommonDataKeys.VIRTUAL_FILE to vfile(path))))
        // update sets the presentation, and enabled-and-visible is read as whether the action is
        // offered.
        fun shown(action: AnAction, path: Path) = event(path).also { action.update(it) }.presentation.isEnabledAndVisible
        val projectFile = root.resolve("project.yaml")
        val moduleFile = root.resolve("app/module.yaml")
        // Before linking: add is offered on project.yaml, remove is not, and add is hidden on a
        // YAML file that is not a build file.
        assertEquals(listOf(true, false, false), listOf(shown(add, projectFile), shown(remove, projectFile), shown(add, root.resolve("app/notes.yml"))))

        // Performing add links the project, and its sync must succeed.
        assertEquals(AmperSyncResult.SUCCESS, awaitSync(project) { add.actionPerformed(event(projectFile)) })
        assertEquals(root, AmperProjectManager.getInstance(project).projectRoot)
        // After linking the two actions swap on project.yaml, and remove stays hidden on a module
        // file, since it acts only on the linked root's project file.
        assertEquals(listOf(false, true, false), listOf(shown(add, projectFile), shown(remove, projectFile), shown(remove, moduleFile)))

        remove.actionPerformed(event(projectFile))
        // Unlinking finishes asynchronously, so the test waits up to 60 seconds for isAmperProject
        // to emit false.
        runBlocking { withTimeout(60_000) { project.isAmperProject().first { !it } } }
        // Once unlinked, add is offered again on a module file.
        assertTrue(shown(add, moduleFile))
    }

    @Test
    fun `the decorator shows module dirs bold and fragment source dirs plain, only in a linked project`() {
        val root = twoModules()
        dir.resolve("p/docs").createDirectories()
        val project = open(root)
        fun decorate(path: String): PresentationData {
            val file = vfile(root.resolve(path))
            // Minimal view node whose only supplied value is the file.
            val node = object : ProjectViewNode<VirtualFile>(project) { override val virtualFile = file }
            // Runs every registered decorator on fresh data named after the file with location
            // loc, so any change shows against these starting values.
            return PresentationData(file.name, "loc").also { data -> ProjectViewNodeDecorator.EP_NAME.getExtensions(project).forEach { it.decorate(node, data) } }
        }
        // Before linking no decorator adds colored text.
        assertTrue(decorate("app").coloredText.isEmpty())
        awaitSync(project) { runBlocking { aware.linkAndLoadProjectAsync(project, root.toString()) } }
        val app = decorate("app")
        // A module directory is shown as its name in bold.
        assertEquals(listOf("app" to SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES), app.coloredText.map { it.text to it.attributes })
        val src = decorate("app/src")
        assertEquals(listOf("src" to SimpleTextAttributes.REGULAR_ATTRIBUTES), src.coloredText.map { it.text to it.attributes })
        // A fragment source directory is shown in plain text and loses its location string.
        assertNull(src.getLocationString())
        // docs belongs to no module, so it keeps its location.
        assertEquals("loc", decorate("docs").getLocationString())
    }
}
