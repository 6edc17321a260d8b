// The start, issue 3: linking a plain project, auto-reload, the link/unlink actions and the project view.
package com.intellij.amper.example

import com.intellij.amper.AmperConstants
import com.intellij.amper.project.AmperOpenProjectProcessor
import com.intellij.amper.project.AmperProjectAware
import com.intellij.amper.project.AmperProjectManager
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
import com.intellij.openapi.externalSystem.autolink.ExternalSystemProjectLinkListener
import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.ui.SimpleTextAttributes
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking

/** Opens [dir] as a plain project, as the host reopens a project it knows, without the Amper open processor. */
fun openPlain(dir: Path): Project = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(dir)!! }

/** Runs [action] and waits for the next sync of [project] to finish. */
fun awaitSync(project: Project, action: () -> Unit): AmperSyncResult {
    val finished = project.nextSync()
    action()
    return finished.get(5, TimeUnit.MINUTES)
}

private fun waitUntil(condition: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1)
    while (!condition()) check(System.nanoTime() < end) { "timed out" }.also { Thread.sleep(10) }
}

private fun Path.show(root: Path) = root.relativize(this).toString().ifEmpty { "." }

/** The registered unlinked-project aware of Amper. */
private fun amperUnlinkedAware() = ExternalSystemUnlinkedProjectAware.EP_NAME.extensionList.first { it.systemId == AmperConstants.systemId }

/** The files of [root] that the registered unlinked-project aware of Amper takes for build files. */
fun amperBuildFiles(project: Project, root: Path): List<VirtualFile> {
    val aware = amperUnlinkedAware()
    val extensions = aware.buildFileExtensions()
    return Files.walk(root).use { paths -> paths.filter { it.extension in extensions }.sorted().toList() }
        .mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.filter { aware.isBuildFile(project, it) }
}

/**
 * J3: opens [dir] as a plain project, detects its build files, links it through the unlinked-project
 * aware (which reports the linked module dirs after the sync), reopens it and unlinks it.
 */
fun link(dir: Path): Int {
    val root = dir.toAbsolutePath().normalize()
    var project = openPlain(root)
    val aware = amperUnlinkedAware()
    println("Build files (${aware.buildFileExtensions().joinToString()}): ${amperBuildFiles(project, root).joinToString { it.toNioPath().show(root) }}")
    println("Linked: ${aware.isLinkedProject(project, root.toString())}")
    if (AmperProjectManager.getInstance(project).isAmperProject) return 1.also { ProjectManagerEx.getInstanceEx().closeAndDispose(project) }
    val listening = Disposer.newDisposable()
    aware.subscribe(project, object : ExternalSystemProjectLinkListener {
        override fun onProjectLinked(externalProjectPath: String) = println("  linked module dir: ${Path.of(externalProjectPath).show(root)}")
        override fun onProjectUnlinked(externalProjectPath: String) = println("  unlinked module dir: ${Path.of(externalProjectPath).show(root)}")
    }, listening)
    val result = awaitSync(project) { runBlocking { aware.linkAndLoadProjectAsync(project, root.toString()) } }
    Disposer.dispose(listening)
    println("Sync result: $result")
    println("Linked: ${aware.isLinkedProject(project, root.toString())}")

    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    val (reopenedProject, reopened) = withFirstSync { openPlain(root) }
    project = reopenedProject
    // The tracker syncs the linked root only while it holds Amper files (AmperProjectAware.reloadProject); else it stops tracking.
    val amper = AmperOpenProjectProcessor().canOpenProject(LocalFileSystem.getInstance().findFileByNioFile(root)!!)
    println("Reopened: linked ${aware.isLinkedProject(project, root.toString())}, auto-reload sync " +
        if (amper) reopened.get(5, TimeUnit.MINUTES) else "none (no Amper file: the tracker stops tracking it)")

    runBlocking { aware.unlinkProject(project, root.toString()) }
    val tracked = ExternalSystemProjectTracker.getInstance(project).isTracked(AmperProjectAware(project).projectId)
    val modules = project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).count()
    println("Unlinked: linked ${aware.isLinkedProject(project, root.toString())}, tracked $tracked, modules left $modules, root ${AmperProjectManager.getInstance(project).projectRoot}")
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    return 0
}

/**
 * J4: opens [dir], writes [text] to its [file] and lets the auto-reload tracker see the change; prints
 * the model the reload made and the tracker's reload status.
 */
fun reload(dir: Path, file: String, text: String): Int {
    val root = dir.toAbsolutePath().normalize()
    val (project, first) = openAndSync(root) ?: return 1
    val tracker = ExternalSystemProjectTracker.getInstance(project)
    val id = AmperProjectAware(project).projectId
    // Until the tracker has the first sync's status, it may not have recorded the watched files yet.
    waitUntil { tracker.isTracked(id) && tracker.getStatus(id) != null }
    println("First sync: $first, reload status: ${tracker.getStatus(id)}")
    val target = root.resolve(file)
    if (target.toString() !in AmperProjectAware(project).settingsFiles || Files.exists(target) && target.readText() == text) {
        println("$file is not watched or unchanged: no reload")
        return 1
    }
    target.writeText(text)
    val result = awaitSync(project) { tracker.scheduleChangeProcessing() }
    printProject(project, root)
    println("Sync result: $result, reload status: ${tracker.getStatus(id)}")
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    return if (result == AmperSyncResult.SUCCESS) 0 else 1
}

/**
 * J5: opens [dir] as a plain project and shows where the registered "add"/"remove" actions are
 * offered, then links with "add" on the project file and unlinks with "remove".
 */
fun actions(dir: Path): Int {
    val root = dir.toAbsolutePath().normalize()
    val project = openPlain(root)
    val manager = AmperProjectManager.getInstance(project)
    val add = ActionManager.getInstance().getAction("Amper.AddFileAsProject")!!
    val remove = ActionManager.getInstance().getAction("Amper.RemoveFileAsProject")!!
    val files = amperBuildFiles(project, root)
    fun event(file: VirtualFile) = AnActionEvent(
        SimpleDataContext(mapOf(CommonDataKeys.PROJECT to project, CommonDataKeys.VIRTUAL_FILE to file)), "ProjectViewPopup")
    fun shown(action: AnAction, file: VirtualFile) = event(file).also { action.update(it) }.presentation.isEnabledAndVisible
    fun printMenus() = files.forEach { file ->
        val offered = listOf(add, remove).filter { shown(it, file) }.map { "\"${it.templatePresentation.text}\"" }
        println("  ${file.toNioPath().show(root)}: ${offered.joinToString().ifEmpty { "nothing" }}")
    }
    val projectFile = files.firstOrNull { it.name.startsWith("project.") } ?: files.firstOrNull { shown(add, it) }
    println("Linked: ${manager.isAmperProject}; offered on")
    printMenus()
    if (projectFile == null) return 0.also { ProjectManagerEx.getInstanceEx().closeAndDispose(project) }
    val result = awaitSync(project) { add.actionPerformed(event(projectFile)) }
    println("After \"${add.templatePresentation.text}\" on ${projectFile.name}: linked ${manager.isAmperProject} at ${manager.projectRoot.show(root)}, sync $result; offered on")
    printMenus()
    remove.actionPerformed(event(projectFile))
    waitUntil { !manager.isAmperProject }
    println("After \"${remove.templatePresentation.text}\" on ${projectFile.name}: linked ${manager.isAmperProject}; offered on")
    printMenus()
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    return 0
}

/** J6: opens [dir] and prints each directory's project-view presentation after the registered decorators. */
fun view(dir: Path): Int {
    val root = dir.toAbsolutePath().normalize()
    val (project, result) = openAndSync(root) ?: return 1
    val modules = project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).toList()
    println("Sync result: $result")
    println("Project view:")
    val dirs = Files.walk(root).use { paths -> paths.filter { it.isDirectory() && root.relativize(it).none { n -> n.toString().startsWith(".") } }.sorted().toList() }
    for (path in dirs) {
        val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: continue
        val node = object : ProjectViewNode<VirtualFile>(project) { override val virtualFile = file }
        // As the host shows it: the name, and the modules a content root belongs to as location.
        val location = modules.filter { m -> m.contentRoots.any { it.url.virtualFile == file } }.joinToString { it.name }
        val data = PresentationData(file.name, location.ifEmpty { null })
        fun shown() = data.coloredText.joinToString("") {
            it.text + if (it.attributes === SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES) " (bold)" else " (regular)"
        }.ifEmpty { data.presentableText!! } + (data.getLocationString()?.let { " [$it]" } ?: "")
        val before = shown()
        ProjectViewNodeDecorator.EP_NAME.getExtensions(project).forEach { it.decorate(node, data) }
        println("  ${path.show(root)}: $before -> ${shown().takeIf { it != before } ?: "unchanged"}")
    }
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    return 0
}
