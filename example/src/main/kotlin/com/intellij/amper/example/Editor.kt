// The host's part for the editor jobs on one file: comments, folding, focus zones and reformatting,
// each through the extension registered for the file's language.
package com.intellij.amper.example

import com.intellij.application.options.CodeStyleAbstractConfigurable
import com.intellij.application.options.TabbedLanguageCodeStylePanel
import com.intellij.codeInsight.daemon.impl.focusMode.FocusModeProvider
import com.intellij.lang.Commenter
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension
import com.intellij.lang.folding.FoldingBuilder
import com.intellij.openapi.Disposer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyle
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import java.nio.file.Path

/**
 * Toggles line comments on the lines [lines] (`N` or `N-M`, from 1), or with [block] a block comment
 * around them, as the editor's comment actions do; saves and prints the file.
 */
fun comment(path: Path, lines: String, block: Boolean): Int = inEditor(path) { file, document ->
    val commenter = extension<Commenter>("lang.commenter", file.language) ?: return@inEditor 1
    val (first, last) = lines.split('-').map { it.toInt() - 1 }.let { it.first() to it.last() }
    try {
        if (block) {
            toggleBlockComment(document, document.getLineStartOffset(first), document.getLineEndOffset(last), commenter.getBlockCommentPrefix()!!, commenter.getBlockCommentSuffix()!!)
        } else {
            toggleLineComments(document, first..last, commenter.getLineCommentPrefix()!!)
        }
    } catch (e: IndexOutOfBoundsException) {
        println("Line $lines is not in the file")
        return@inEditor 1
    }
    PsiDocumentManager.getInstance(file.project).commitDocument(document)
    FileDocumentManager.getInstance().saveDocument(document)
    print(document.text)
    0
}

/** Comments the non-blank lines at their smallest indent, or uncomments them when all are comments. */
private fun toggleLineComments(document: Document, lines: IntRange, prefix: String) {
    val texts = lines.associateWith { document.getText(TextRange(document.getLineStartOffset(it), document.getLineEndOffset(it))) }.filterValues { it.isNotBlank() }
    val uncomment = texts.values.all { it.trimStart().startsWith(prefix) }
    val column = texts.values.minOfOrNull { it.length - it.trimStart().length } ?: 0
    for ((line, text) in texts.entries.reversed()) {
        val start = document.getLineStartOffset(line)
        val at = start + text.indexOf(prefix)
        if (!uncomment) document.insertString(start + column, "$prefix ")
        else document.deleteString(at, at + prefix.length + if (text.startsWith(" ", at - start + prefix.length)) 1 else 0)
    }
}

/** Wraps the text from [start] to [end] (blanks at its ends left out) in a block comment, or unwraps it. */
private fun toggleBlockComment(document: Document, start: Int, end: Int, prefix: String, suffix: String) {
    val text = document.getText(TextRange(start, end))
    val from = start + text.length - text.trimStart().length
    val to = start + text.trimEnd().length
    val inner = document.getText(TextRange(from, to))
    if (inner.length >= prefix.length + suffix.length && inner.startsWith(prefix) && inner.endsWith(suffix)) {
        document.deleteString(to - suffix.length, to)
        document.deleteString(from, from + prefix.length)
    } else {
        document.insertString(to, suffix)
        document.insertString(from, prefix)
    }
}

/** Prints the fold regions of the file: their lines and the text shown when folded. */
fun fold(path: Path): Int = inEditor(path) { file, document ->
    val builder = extension<FoldingBuilder>("lang.foldingBuilder", file.language) ?: return@inEditor 1
    // Like the editor's fold model, one region per range.
    for (region in builder.buildFoldRegions(file.node, document).distinctBy { it.range }) println("${lines(document, region.range)}: ${builder.getPlaceholderText(region.element)}")
    0
}

/** Prints the focus zones of the file: their lines and first line. */
fun focus(path: Path): Int = inEditor(path) { file, document ->
    val provider = extension<FocusModeProvider>("focusModeProvider", file.language) ?: return@inEditor 1
    for (zone in provider.calcFocusZones(file)) {
        val range = TextRange(zone.startOffset, zone.endOffset)
        println("${lines(document, range)}: ${range.substring(document.text).lineSequence().first()}")
    }
    0
}

/** Reformats the file with the code style, after setting each `OPTION=VALUE` its settings page shows; saves and prints it. */
fun format(path: Path, options: List<String>): Int = inEditor(path) { file, document ->
    val settings = CodeStyle.getSettings(file)
    options.firstOrNull { !setOption(settings, file.language, it) }?.let {
        println("Not a code style option of ${file.language.displayName}: $it")
        return@inEditor 2
    }
    CodeStyleManager.getInstance(file.project).reformat(file)
    FileDocumentManager.getInstance().saveDocument(document)
    print(document.text)
    0
}

private fun setOption(settings: CodeStyleSettings, language: Language, option: String): Boolean = runCatching {
    val (name, value) = option.split('=', limit = 2)
    val page = CodeStyleSettingsProvider.EP_NAME.extensionList.first { it.getLanguage() == language }.createConfigurable(settings, settings)
    val holder = ((page as CodeStyleAbstractConfigurable).panel as TabbedLanguageCodeStylePanel).tabs.values.flatten().first { it.second == name }.first
    val common = settings.getCommonSettings(language)
    val target = holder?.let(settings::getCustomSettings) ?: listOf(common, common.indentOptions).first { o -> o.javaClass.fields.any { it.name == name } }
    val field = target.javaClass.getField(name)
    field.set(target, if (field.type == Boolean::class.javaPrimitiveType) value.toBooleanStrict() else value.toIntOrNull() ?: CommonCodeStyleSettings::class.java.getField(value).getInt(null))
}.isSuccess

private fun lines(document: Document, range: TextRange) = "lines ${document.getLineNumber(range.startOffset) + 1}-${document.getLineNumber(range.endOffset) + 1}"

private fun <T : Any> extension(name: String, language: Language): T? =
    LanguageExtension<T>("com.intellij.$name").forLanguage(language) ?: null.also { println("No $name for ${language.displayName}") }

/** Runs [action] on the PSI file and document of [path], in a project of its directory. */
private fun inEditor(path: Path, action: (PsiFile, Document) -> Int): Int {
    val file = LocalFileSystem.getInstance().findFileByNioFile(path.toAbsolutePath().normalize()) ?: return 1.also { println("No file $path") }
    val project = ProjectImpl(path.toAbsolutePath().normalize().parent)
    try {
        return action(PsiManager.getInstance(project).findFile(file)!!, FileDocumentManager.getInstance().getDocument(file)!!)
    } finally {
        Disposer.dispose(project)
    }
}
