// The start: does the IDE host's part for one job of the plug-in and prints the result.
package com.intellij.amper.example

import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.amper.project.sync.AmperSyncListener
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.execution.RunManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryEntity
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.projectImport.ProjectOpenProcessor
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Printed to standard error by usage whenever the first argument names no command or its argument
 * count does not match what main checks for it; each alternative lists one command with the
 * arguments it takes.
 */
private const val USAGE = "usage: open DIR | link DIR | reload DIR FILE TEXT | actions DIR | view DIR | " +
    "comment FILE LINE[-LINE] [block] | fold FILE | focus FILE | format FILE [OPTION=VALUE...] | " +
    "build DIR | run FILE [OFFSET] | highlight FILE | apply FILE OFFSET TEXT | stats DIR | template DIR | " +
    "resolve FILE OFFSET | rename FILE OFFSET NAME | describe FILE OFFSET | depend DIR MODULE module|library|external NAME | " +
    "complete FILE OFFSET [ITEM] | type FILE OFFSET CHAR | colors FILE | doc FILE OFFSET | markers FILE | implementations FILE OFFSET | " +
    "edit FILE OFFSET LENGTH TEXT [FIX]"

/**
 * Dispatches on the first argument; each branch checks the exact argument count before it calls
 * its command, so a wrong count reaches usage instead. The number the command returns becomes the
 * process exit status.
 */
fun main(args: Array<String>) {
    // Numeric arguments go through toInt; "type" also needs its last argument to be exactly one
    // character, which it passes as a Char.
    val code = when (args.firstOrNull()) {
        "open" -> if (args.size == 2) open(Path.of(args[1])) else usage()
        "link" -> if (args.size == 2) link(Path.of(args[1])) else usage()
        "reload" -> if (args.size == 4) reload(Path.of(args[1]), args[2], args[3]) else usage()
        "actions" -> if (args.size == 2) actions(Path.of(args[1])) else usage()
        "view" -> if (args.size == 2) view(Path.of(args[1])) else usage()
        "comment" -> if (args.size in 3..4) comment(Path.of(args[1]), args[2], args.getOrNull(3) == "block") else usage()
        "fold" -> if (args.size == 2) fold(Path.of(args[1])) else usage()
        "focus" -> if (args.size == 2) focus(Path.of(args[1])) else usage()
        "format" -> if (args.size >= 2) format(Path.of(args[1]), args.drop(2)) else usage()
        "build" -> if (args.size == 2) build(Path.of(args[1])) else usage()
        "run" -> if (args.size in 2..3) run(Path.of(args[1]), args.getOrNull(2)?.toInt()) else usage()
        "highlight" -> if (args.size == 2) highlight(Path.of(args[1])) else usage()
        "apply" -> if (args.size == 4) apply(Path.of(args[1]), args[2].toInt(), args[3]) else usage()
        "stats" -> if (args.size == 2) stats(Path.of(args[1])) else usage()
        "template" -> if (args.size == 2) template(Path.of(args[1])) else usage()
        "resolve" -> if (args.size == 3) resolve(Path.of(args[1]), args[2].toInt()) else usage()
        "rename" -> if (args.size == 4) rename(Path.of(args[1]), args[2].toInt(), args[3]) else usage()
        "describe" -> if (args.size == 3) describe(Path.of(args[1]), args[2].toInt()) else usage()
        "depend" -> if (args.size == 5) depend(Path.of(args[1]), args[2], args[3], args[4]) else usage()
        "doc" -> if (args.size == 3) doc(Path.of(args[1]), args[2].toInt()) else usage()
        "complete" -> if (args.size in 3..4) complete(Path.of(args[1]), args[2].toInt(), args.getOrNull(3)) else usage()
        "colors" -> if (args.size == 2) colors(Path.of(args[1])) else usage()
        "type" -> if (args.size == 4 && args[3].length == 1) type(Path.of(args[1]), args[2].toInt(), args[3][0]) else usage()
        "markers" -> if (args.size == 2) markers(Path.of(args[1])) else usage()
        "implementations" -> if (args.size == 3) implementations(Path.of(args[1]), args[2].toInt()) else usage()
        "edit" -> if (args.size in 5..6) edit(Path.of(args[1]), args[2].toInt(), args[3].toInt(), args[4], args.getOrNull(5)) else usage()
        else -> usage()
    }
    // Ends the JVM with the command's code: 0 or 1 as the commands return it, 2 from usage.
    exitProcess(code)
}

/**
 * The 2 keeps a usage error apart from the 1 that commands return on failure.
 */
private fun usage(): Int {
    System.err.println(USAGE)
    return 2
}

/**
 * Opens [dir] through the registered project-open processors, waits for the sync they start and
 * prints what it made.
 */
fun open(dir: Path): Int {
    // A null here means no processor accepted the directory or the opened project was refused;
    // either way the message is already printed.
    val result = openAndSync(dir) ?: return 1
    val (project, syncResult) = result
    printProject(project, dir.toAbsolutePath().normalize())
    println("Sync result: $syncResult")
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    // Only SUCCESS gives 0; any other sync result still prints the model but exits with 1.
    return if (syncResult == AmperSyncResult.SUCCESS) 0 else 1
}

/** Opens [dir] as the host does and waits for the first sync; null when no processor can open it. */
fun openAndSync(dir: Path): Pair<Project, AmperSyncResult>? {
    // Null when the path has no entry in the local virtual file system, for example a directory
    // that does not exist.
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir)
    // The first registered processor whose canOpenProject accepts the directory is used, so the
    // extension order decides between several that could open it.
    val processor = file?.let { f -> ProjectOpenProcessor.EXTENSION_POINT_NAME.extensionList.firstOrNull { it.canOpenProject(f) } }
    if (file == null || processor == null) {
        println("Cannot open $dir: it holds no Amper project or module file")
        return null
    }
    // A directory the host knows as a project (.idea) opens as it is; the auto-reload tracker syncs it if linked.
    val known = java.nio.file.Files.isDirectory(dir.resolve(".idea"))
    // withFirstSync listens before the project opens, so a sync that starts while opening is still
    // caught.
    val (project, synced) = withFirstSync {
        runBlocking { if (known) ProjectManagerEx.getInstanceEx().openProjectAsync(dir) else processor.openProjectAsync(file, null, false) }
    }
    // A directory with .idea is accepted only when the reopened project is already linked to
    // Amper; a refused project is closed before returning so it does not stay open.
    if (project == null || known && !com.intellij.amper.project.AmperProjectManager.getInstance(project).isAmperProject) {
        println("Cannot open $dir" + if (project != null) ": it is a project not linked to Amper (see link DIR)" else "")
        project?.let { ProjectManagerEx.getInstanceEx().closeAndDispose(it) }
        return null
    }
    // Blocks for at most five minutes; past that, get throws a TimeoutException instead of
    // returning.
    return project to synced.get(5, TimeUnit.MINUTES)
}

/** The result of the next sync of this project; with [skipCancelled], of the next one that runs to its end. */
internal fun Project.nextSync(skipCancelled: Boolean = false): CompletableFuture<AmperSyncResult> {
    // Call this before starting what triggers the sync, as awaitSync does; a sync that finishes
    // before the subscription is missed.
    val next = CompletableFuture<AmperSyncResult>()
    messageBus.connect().subscribe(AmperSyncListener.TOPIC, object : AmperSyncListener {
        override fun syncFinished(task: AmperSyncTaskDescriptor, result: AmperSyncResult) {
            // complete has an effect only the first time, so later syncs leave the result
            // unchanged. With skipCancelled, a CANCELLED result is ignored and the future waits
            // for the next one.
            if (!skipCancelled || result != AmperSyncResult.CANCELLED) next.complete(result)
        }
    })
    return next
}

/** What [open] gives, and the result of the first sync of the project it opens. */
internal fun <T> withFirstSync(open: () -> T): Pair<T, CompletableFuture<AmperSyncResult>> {
    val synced = CompletableFuture<AmperSyncResult>()
    // An application-level connection, because the project does not exist yet when open runs.
    val connection = ApplicationManager.getApplication().messageBus.connect()
    connection.subscribe(com.intellij.openapi.project.ProjectManager.TOPIC, object : ProjectManagerListener {
        override fun projectOpened(project: Project) {
            // Each project opened during open gets its own nextSync; the first of their results to
            // arrive completes synced.
            project.nextSync().thenAccept(synced::complete)
        }
    })
    try {
        return open() to synced
    } finally {
        // Disconnecting in finally also runs when open throws, and projects opened later are no
        // longer watched; a nextSync already registered keeps waiting.
        connection.disconnect()
    }
}

/** A module's dependency as the commands print it: `name (scope)`. */
internal fun ModuleDependencyItem.shown(): String? = when (this) {
    is ModuleDependency -> "${module.name} ($scope)"
    is LibraryDependency -> "${library.name} ($scope)"
    else -> null
}

fun printProject(project: Project, root: Path) {
    fun VirtualFileUrl.show(): String {
        val path = Path.of(url.substringAfter("://").substringBefore("!/"))
        // With root /p, "/p/src" prints as "src" and "/p" itself as "."; paths outside the root
        // stay absolute.
        return if (path.startsWith(root)) root.relativize(path).toString().ifEmpty { "." } else path.toString()
    }
    val snapshot = project.workspaceModel.currentSnapshot
    println("Project ${project.name} ($root)")
    println("Modules:")
    // Sorting by name keeps the output the same from run to run, whatever order the snapshot
    // yields.
    for (module in snapshot.entities(ModuleEntity::class.java).sortedBy { it.name }) {
        println("  ${module.name} [${module.type?.name}]")
        // Only module and library dependencies have a shown form; other kinds are dropped, and the
        // line is left out when none remain.
        val dependencies = module.dependencies.mapNotNull { it.shown() }
        if (dependencies.isNotEmpty()) println("    dependencies: ${dependencies.joinToString()}")
        for (contentRoot in module.contentRoots) {
            println("    content root: ${contentRoot.url.show()}" +
                contentRoot.excludedUrls.joinToString("") { ", excluded ${it.url.show()}" })
            for (sourceRoot in contentRoot.sourceRoots) println("      ${sourceRoot.rootTypeId.name}: ${sourceRoot.url.show()}")
        }
    }
    // Only the project-level library table is listed; libraries stored at module level are not
    // printed.
    val libraries = snapshot.entities(LibraryEntity::class.java).filter { it.tableId == LibraryTableId.ProjectLibraryTableId }
    println("Libraries:")
    for (library in libraries.sortedBy { it.name }) {
        println("  ${library.name}")
        for (root in library.roots) println("    ${root.type.name}: ${root.url.show()}")
    }
    println("Run configurations:")
    for (settings in RunManager.getInstance(project).allSettings) {
        // A configuration that is not an AmperRunConfiguration prints its name with an empty task
        // list.
        val tasks = (settings.configuration as? AmperRunConfiguration)?.settings?.taskNames.orEmpty()
        println("  ${settings.name}: ${tasks.joinToString(" ")}")
    }
}
