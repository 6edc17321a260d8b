// The start, editor diagnostics: runs the registered annotators on a file as the host's editor does, and
// edits a file in its editor to show what they say before and after a fix.
package com.intellij.amper.example

import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.sync.AmperDependenciesResolutionResultHolder
import com.intellij.amper.project.sync.AmperSyncListener
import com.intellij.amper.project.sync.AmperSyncManager
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.codeInsight.intention.CommonIntentionAction
import com.intellij.lang.Language
import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.modcommand.ActionContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.backend.observation.Observation
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

private val annotators = ExtensionPointName<Annotator>("com.intellij.annotator")

/**
 * Opens [dir] as the host reopens a project it knows; a linked one is synced (as its auto-reload tracker does),
 * so that the editor's dependency diagnostics have the last sync to compare with.
 */
internal fun openKnown(dir: Path): Project? {
    val project = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(dir) } ?: return null
    val manager = AmperProjectManager.getInstance(project)
    if (manager.isAmperProject && AmperDependenciesResolutionResultHolder.getInstance(project).lastResolvedGraph == null) {
        // A sync a later one supersedes ends cancelled; the one that runs to its end counts.
        val synced = project.nextSync(skipCancelled = true)
        AmperSyncManager.getInstance(project).scheduleSync(AmperSyncTaskDescriptor(manager.projectRoot, false))
        synced.get(5, TimeUnit.MINUTES)
    }
    return project
}

/** What the annotators registered for the language of [file] say about its elements. */
fun annotate(file: PsiFile): List<Annotation> {
    val annotations = mutableListOf<Annotation>()
    for ((descriptor, annotator) in annotators.descriptors.zip(annotators.extensionList)) {
        if (Language.findLanguageByID(descriptor.attributes["language"])?.let(file.language::isKindOf) != true) continue
        fun visit(element: PsiElement) {
            annotator.annotate(element, AnnotationHolder(element, annotations))
            generateSequence(element.firstChild) { it.nextSibling }.forEach(::visit)
        }
        visit(file)
    }
    return annotations
}

/** The name a fix shows at [offset] of [file]; null when it is not available there. */
private fun CommonIntentionAction.name(file: PsiFile, offset: Int): String? {
    asModCommandAction()?.let { return it.getPresentation(ActionContext.from(file.project, file, offset))?.name }
    val editor = TextEditor(file.virtualFile).editor.apply { caretModel.moveToOffset(offset) }
    return asIntention().takeIf { it.isAvailable(file.project, editor, file) }?.text
}

/** `line:column` of [offset], both from 1. */
internal fun Document.position(offset: Int) = getLineNumber(offset).let { "${it + 1}:${offset - getLineStartOffset(it) + 1}" }

/** Prints each annotation of [file] (`line:column-line:column`, or `file`; severity, message) with its fixes. */
internal fun printAnnotations(file: PsiFile, document: Document) {
    for (annotation in annotate(file).filter { it.message != null }) {
        val range = annotation.range
        val where = if (annotation.isFileLevel) "file" else "${document.position(range.startOffset)}-${document.position(range.endOffset)}"
        println("$where ${annotation.severity} ${annotation.message}")
        annotation.fixes.mapNotNull { it.name(file, range.startOffset) }.forEach { println("    fix: $it") }
    }
}

/** The fix named [text] of an annotation at the caret of [editor], as an intention there. */
internal fun findAnnotationFix(project: Project, file: PsiFile, editor: Editor, text: String): Runnable? {
    for (annotation in annotate(file).filter { it.range.containsOffset(editor.caretModel.offset) }) {
        val action = annotation.fixes.firstOrNull { it.name(file, annotation.range.startOffset) == text }?.asIntention() ?: continue
        if (action.isAvailable(project, editor, file)) return Runnable { action.invoke(project, editor, file) }
    }
    return null
}

/**
 * Replaces [length] characters at [offset] of [file] with [text] in its editor (not saved, not synced) and prints
 * the problems; then applies the fix named [fix] at [offset], if given, waits for the work it starts and prints
 * the problems again.
 */
fun edit(file: Path, offset: Int, length: Int, text: String, fix: String?): Int = withFile(file) edit@{ project, psiFile ->
    val document = FileDocumentManager.getInstance().getDocument(psiFile.virtualFile)!!
    ApplicationManager.getApplication().invokeAndWait {
        document.replaceString(offset, offset + length, text)
        PsiDocumentManager.getInstance(project).commitDocument(document)
    }
    println("Problems after the edit:")
    printProblems(psiFile)
    if (fix == null) return@edit 0
    project.messageBus.connect().subscribe(AmperSyncListener.TOPIC, object : AmperSyncListener {
        override fun syncFinished(task: AmperSyncTaskDescriptor, result: AmperSyncResult) = println("Synced: $result")
    })
    val action = findAction(project, psiFile, offset, fix) ?: return@edit 1.also { println("No fix '$fix' at offset $offset") }
    ApplicationManager.getApplication().invokeAndWait(action)
    runBlocking { Observation.awaitConfiguration() }
    println("Problems now:")
    printProblems(psiFile)
    0
} ?: 1
