// The start, code insight: runs the registered inspections on a file and applies a fix or intention,
// as the host's editor does.
package com.intellij.amper.example

import com.intellij.amper.PROJECT_AMPER_FILE_NAME
import com.intellij.amper.PROJECT_YAML_FILE_NAME
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.sync.AmperSyncListener
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.Language
import com.intellij.modcommand.ModCommandAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.observation.Observation
import com.intellij.projectImport.ProjectOpenProcessor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlinx.coroutines.runBlocking

private val localInspections = ExtensionPointName<LocalInspectionTool>("com.intellij.localInspection")
private val intentions = ExtensionPointName<Any>("com.intellij.intentionAction")

/** Prints the problems the registered inspections find in [file], each with its fixes. */
fun highlight(file: Path): Int = withFile(file) { _, psiFile ->
    printProblems(psiFile)
    0
} ?: 1

/**
 * Applies the fix or intention named [text] at [offset] of [file], waits for the work it starts (a sync too), and
 * prints the files it changed or created, the project it linked or synced and the problems left.
 */
fun apply(file: Path, offset: Int, text: String): Int = withFile(file) apply@{ project, psiFile ->
    useStubRepository()
    val root = Path.of(project.basePath!!)
    val before = snapshot(root)
    val manager = AmperProjectManager.getInstance(project)
    val wasLinked = manager.isAmperProject
    // A sync a later one supersedes ends cancelled; the one that runs to its end counts.
    val synced = project.nextSync(skipCancelled = true)
    val syncing = AtomicBoolean()
    project.messageBus.connect().subscribe(AmperSyncListener.TOPIC, object : AmperSyncListener {
        override fun syncStarted(task: AmperSyncTaskDescriptor) = syncing.set(true)
    })
    val action = findAction(project, psiFile, offset, text)
    if (action == null) {
        println("No fix or intention '$text' at offset $offset")
        return@apply 1
    }
    ApplicationManager.getApplication().invokeAndWait(action)
    runBlocking { Observation.awaitConfiguration() }
    FileDocumentManager.getInstance().saveAllDocuments()
    val after = snapshot(root)
    for ((path, content) in after) {
        val state = if (path !in before) "created" else if (before[path] != content) "changed" else continue
        println("--- ${path.relativeTo(root)}${if (content == null) "/" else ""} ($state)")
        content?.let { println(it.trimEnd()) }
    }
    if (!wasLinked && manager.isAmperProject) println("Linked Amper project ${manager.projectRoot}, sync: ${synced.get(5, TimeUnit.MINUTES)}")
    else if (syncing.get()) println("Sync: ${synced.get(5, TimeUnit.MINUTES)}")
    println("Problems now:")
    printProblems(PsiManager.getInstance(project).findFile(psiFile.virtualFile)!!)
    0
} ?: 1

/** Points the Amper distribution at the repository kept with the stand-ins, unless set otherwise. */
fun useStubRepository() {
    val key = "amper.distribution.repository"
    if (System.getProperty(key) == null) System.setProperty(key, ProjectOpenProcessor::class.java.getResource("/amper-repository")!!.toString())
}

/** The problems of [file] found by the inspections registered for its language. */
fun inspect(file: PsiFile): List<ProblemDescriptor> {
    val holder = ProblemsHolder(file, isOnTheFly = true)
    for ((descriptor, tool) in localInspections.descriptors.zip(localInspections.extensionList)) {
        if (Language.findLanguageByID(descriptor.attributes["language"])?.let(file.language::isKindOf) != true) continue
        val visitor = tool.buildVisitor(holder, true)
        fun visit(element: PsiElement) {
            element.accept(visitor)
            generateSequence(element.firstChild) { it.nextSibling }.forEach(::visit)
        }
        visit(file)
    }
    return holder.results
}

/** Prints the problems the inspections find in [file], then the annotations. */
internal fun printProblems(file: PsiFile) {
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
    for (problem in inspect(file)) {
        val type = problem.highlightType.takeIf { it != ProblemHighlightType.GENERIC_ERROR_OR_WARNING } ?: "WARNING"
        println("${document.position(problem.psiElement.textRange.startOffset)} $type ${problem.descriptionTemplate}")
        problem.fixes.forEach { println("    fix: ${it.name}") }
    }
    printAnnotations(file, document)
}

/** The fix of a problem or annotation at [offset], or the intention available there, whose text is [text]. */
internal fun findAction(project: Project, file: PsiFile, offset: Int, text: String): Runnable? {
    for (problem in inspect(file)) {
        if (!problem.psiElement.textRange.containsOffset(offset)) continue
        problem.fixes.firstOrNull { it.name == text }?.let { fix -> return Runnable { fix.applyFix(project, problem) } }
    }
    val editor = TextEditor(file.virtualFile).editor.apply { caretModel.moveToOffset(offset) }
    findAnnotationFix(project, file, editor, text)?.let { return it }
    for ((descriptor, intention) in intentions.descriptors.zip(intentions.extensionList)) {
        if (descriptor.attributes["language"]?.let(Language::findLanguageByID)?.let(file.language::isKindOf) == false) continue
        val action = (intention as? ModCommandAction)?.asIntention() ?: intention as IntentionAction
        if (action.isAvailable(project, editor, file) && action.text == text) return Runnable { action.invoke(project, editor, file) }
    }
    return null
}

/**
 * Opens the project around [file] as the host does: the directory of the nearest project file, else the one
 * above the file's directory; a new one linked and synced when the Amper open processor takes it, else as
 * it is (a project the host knows keeps its link, and is synced).
 */
internal fun <T> withFile(file: Path, block: (Project, PsiFile) -> T): T? = withItem(file) { project, item -> block(project, item as PsiFile) }

/** [withFile] for a file or a directory. */
internal fun <T> withItem(file: Path, block: (Project, PsiFileSystemItem) -> T): T? {
    val path = file.toAbsolutePath().normalize()
    val virtualFile = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return null.also { println("No file $file") }
    val dir = generateSequence(path.parent) { it.parent }.firstOrNull { it.resolve(PROJECT_YAML_FILE_NAME).exists() || it.resolve(PROJECT_AMPER_FILE_NAME).exists() }
        ?: path.parent.parent ?: path.parent
    val rootFile = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    val known = dir.resolve(".idea").isDirectory()
    val project = if (!known && ProjectOpenProcessor.EXTENSION_POINT_NAME.extensionList.any { it.canOpenProject(rootFile) }) openAndSync(dir)?.first
    else openKnown(dir)
    project ?: return null
    try {
        if (!virtualFile.isDirectory) FileEditorManager.getInstance(project).openFile(virtualFile, true)
        return block(project, PsiManager.getInstance(project).run { findFile(virtualFile) ?: findDirectory(virtualFile)!! })
    } finally {
        ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    }
}

/** The files (with their text) and directories (null) below [root], without the IDE's own `.idea`. */
private fun snapshot(root: Path): Map<Path, String?> = Files.walk(root).use { paths ->
    paths.filter { it != root && !it.relativeTo(root).startsWith(".idea") }.toList()
}.sorted().associateWith { if (it.isDirectory()) null else it.readText() }
