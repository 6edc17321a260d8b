// The start for issue 12 (J7): adds a dependency to a module the way a Java quick fix does, through the
// registered project-model modifiers.
package com.intellij.amper.example

import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.roots.DependencyScope
import com.intellij.openapi.roots.ExternalLibraryDescriptor
import com.intellij.openapi.roots.JavaProjectModelModifier
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleId
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Opens [dir] and adds to the IDE module [from] a dependency on [what] of [kind]: `module` (an IDE
 * module), `library` (a project library) or `external` (`GROUP:ARTIFACT[:VERSION]`), then prints the
 * module file and the module's dependencies after the sync.
 */
fun depend(dir: Path, from: String, kind: String, what: String): Int {
    val project = openAndSync(dir)?.first ?: return 1
    val code = addDependency(project, from, kind, what)
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    return code
}

/** Asks the registered modifiers in turn, as the host does, until one takes the dependency; waits for it and the sync. */
fun addDependency(project: Project, from: String, kind: String, what: String): Int {
    val modules = ModuleManager.getInstance(project)
    val module = modules.findModuleByName(from) ?: return 1.also { println("No module $from") }
    val synced = project.nextSync()
    val moduleFile = project.workspaceModel.currentSnapshot.resolve(ModuleId(from))?.entitySource?.virtualFileUrl?.virtualFile
    val document = moduleFile?.let { FileDocumentManager.getInstance().getDocument(it) }
    val stamp = document?.modificationStamp
    val scope = DependencyScope.COMPILE
    val promise = JavaProjectModelModifier.EP_NAME.getExtensions(project).firstNotNullOfOrNull { modifier ->
        when (kind) {
            "module" -> modifier.addModuleDependency(module, modules.findModuleByName(what) ?: return 1.also { println("No module $what") }, scope, false)
            "library" -> modifier.addLibraryDependency(module, LibraryTablesRegistrar.getInstance().getLibraryTable(project)
                .getLibraryByName(what) ?: return 1.also { println("No library $what") }, scope, false)
            else -> what.split(':').let { modifier.addExternalLibraryDependency(listOf(module), ExternalLibraryDescriptor(it[0], it[1], preferredVersion = it.getOrNull(2)), scope) }
        }
    } ?: return 1.also { println("No project-model modifier took the dependency") }
    promise.blockingGet(300_000)
    // The modifier skips a module it cannot place (e.g. one without a platform fragment): no edit, no sync.
    if (!synced.isDone && document?.modificationStamp == stamp) return 1.also { println("Nothing was added to $from") }
    val result = synced.get(5, TimeUnit.MINUTES)
    FileDocumentManager.getInstance().saveAllDocuments()
    val root = Path.of(project.basePath!!)
    val entity = project.workspaceModel.currentSnapshot.resolve(ModuleId(from))!!
    moduleFile?.let { println("--- ${root.relativize(it.toNioPath())}\n${String(it.contentsToByteArray()).trimEnd()}") }
    println("Sync: $result\nDependencies of $from:")
    entity.dependencies.mapNotNull { it.shown() }.forEach { println("  $it") }
    return if (result == AmperSyncResult.SUCCESS) 0 else 1
}
