// Stand-in for the IDE host's YAML plug-in: the PSI classes over the YAML tree.
package org.jetbrains.yaml.psi.impl

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTNode
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.ReferenceProvidersRegistry
import com.intellij.psi.TokenType
import org.jetbrains.yaml.YAMLElementTypes
import org.jetbrains.yaml.YAMLFileType
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.YAMLTokenTypes
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence
import org.jetbrains.yaml.psi.YAMLSequenceItem
import org.jetbrains.yaml.psi.YAMLValue

/**
 * Builds the PSI over the YAML tree. Files, documents, mappings and sequences find their entries
 * and values by filtering their children by interface. Key-values and sequence items delete
 * themselves through deleteEntry, which also removes one run of line breaks and indents next to
 * the entry; in flow collections that run can also hold commas and spaces. Scalars turn their text
 * into the meant value: unquote strips quotes, folds line breaks through flowLines and fold, and
 * resolves double-quote escapes. blockValue cuts the block indent and keeps or folds the lines
 * according to the `|` or `>` indicator.
 */
class YAMLFileImpl(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, YAMLLanguage.INSTANCE), YAMLFile {
    override fun getFileType(): FileType = YAMLFileType
    override val documents: List<YAMLDocument> get() = children.filterIsInstance<YAMLDocument>()
}

open class YAMLPsiElementImpl(node: ASTNode) : ASTWrapperPsiElement(node), YAMLPsiElement {
    protected val valueChild: YAMLValue? get() = children.firstNotNullOfOrNull { it as? YAMLValue }

    /** Deletes an entry of a mapping or sequence with the separator (line break and indent, or comma) before it, or after it when first. */
    protected fun deleteEntry() {
        val flow = node.treeParent.elementType.let { it == YAMLElementTypes.HASH || it == YAMLElementTypes.ARRAY }
        val separators = if (flow) setOf(YAMLTokenTypes.COMMA, TokenType.WHITE_SPACE, YAMLTokenTypes.EOL, YAMLTokenTypes.INDENT)
        else setOf(YAMLTokenTypes.EOL, YAMLTokenTypes.INDENT)
        fun run(forward: Boolean): Pair<List<ASTNode>, ASTNode?> {
            val nodes = generateSequence(if (forward) node.treeNext else node.treePrev) { if (forward) it.treeNext else it.treePrev }
            val run = nodes.takeWhile { it.elementType in separators }.toList()
            return run to nodes.drop(run.size).firstOrNull()
        }
        val (before, beforeEntry) = run(false)
        val (after, afterEntry) = run(true)
        val parent = node.treeParent
        // An entry right against the next one (its separator already gone) keeps the one before, which parts the two.
        val extra = if (before.isNotEmpty() && beforeEntry?.psi is YAMLPsiElement && (after.isNotEmpty() || afterEntry?.psi !is YAMLPsiElement)) before
        else if (afterEntry?.psi is YAMLPsiElement) after else emptyList()
        extra.forEach(parent::removeChild)
        super.delete()
    }
}

class YAMLDocumentImpl(node: ASTNode) : YAMLPsiElementImpl(node), YAMLDocument {
    override val topLevelValue: YAMLValue? get() = valueChild
}

class YAMLMappingImpl(node: ASTNode) : YAMLPsiElementImpl(node), YAMLMapping {
    override val keyValues: Collection<YAMLKeyValue> get() = children.filterIsInstance<YAMLKeyValue>()
    override fun getKeyValueByKey(keyText: String): YAMLKeyValue? = keyValues.firstOrNull { it.keyText == keyText }
}

class YAMLKeyValueImpl(node: ASTNode) : YAMLPsiElementImpl(node), YAMLKeyValue {
    override val key: PsiElement? get() = node.findChildByType(YAMLTokenTypes.SCALAR_KEY)?.psi
    override val keyText: String get() = key?.text?.let(::unquote).orEmpty()
    override val value: YAMLValue? get() = valueChild
    override val valueText: String get() = value.let { if (it is YAMLScalar) it.textValue else it?.text.orEmpty() }
    override fun delete() = deleteEntry()
    override fun getReferences(): Array<PsiReference> = ReferenceProvidersRegistry.getReferencesFromProviders(this)
}

class YAMLSequenceImpl(node: ASTNode) : YAMLPsiElementImpl(node), YAMLSequence {
    override val items: List<YAMLSequenceItem> get() = children.filterIsInstance<YAMLSequenceItem>()
}

class YAMLSequenceItemImpl(node: ASTNode) : YAMLPsiElementImpl(node), YAMLSequenceItem {
    override val value: YAMLValue? get() = valueChild
    override fun delete() = deleteEntry()
}

class YAMLScalarImpl(node: ASTNode) : YAMLPsiElementImpl(node), YAMLScalar {
    override val isMultiline: Boolean get() = node.elementType.let { it == YAMLElementTypes.SCALAR_LIST_VALUE || it == YAMLElementTypes.SCALAR_TEXT_VALUE }
    override val textValue: String
        get() = if (isMultiline) blockValue(text) else unquote(text)
    override fun getReferences(): Array<PsiReference> = ReferenceProvidersRegistry.getReferencesFromProviders(this)
}

/** Joins the lines of a flow scalar: one line break becomes a space, each blank line a line break. */
private fun fold(lines: List<String>, keepIndented: Boolean = false): String = buildString {
    var breaks = -1
    for (line in lines) {
        if (line.isEmpty()) breaks++
        else {
            if (breaks >= 0) append(if (breaks == 0 && !(keepIndented && (line.startsWith(' ') || last() == '\n'))) " " else "\n".repeat(maxOf(breaks, 1)))
            append(line)
            breaks = 0
        }
    }
}

/** The lines of a flow scalar without the spaces around its line breaks. */
private fun flowLines(text: String) = text.lines().let { lines ->
    lines.mapIndexed { i, line -> if (lines.size == 1) line else if (i == 0) line.trimEnd() else if (i == lines.lastIndex) line.trimStart() else line.trim() }
}

internal fun unquote(text: String): String {
    val quote = text.firstOrNull()
    if (quote != '"' && quote != '\'') return fold(flowLines(text))
    val body = fold(flowLines(text.substring(1, if (text.length > 1 && text.last() == quote) text.length - 1 else text.length)))
    if (quote == '\'') return body.replace("''", "'")
    return buildString {
        var i = 0
        while (i < body.length) {
            val c = body[i++]
            if (c != '\\' || i == body.length) { append(c); continue }
            when (val e = body[i++]) {
                'n' -> append('\n')
                't' -> append('\t')
                'r' -> append('\r')
                '0' -> append('\u0000')
                'x', 'u', 'U' -> {
                    val length = when (e) { 'x' -> 2; 'u' -> 4; else -> 8 }
                    appendCodePoint(body.substring(i, minOf(i + length, body.length)).toIntOrNull(16) ?: 0xFFFD)
                    i += length
                }
                else -> append(e)
            }
        }
    }
}

/** The value of a `|` (lines kept) or `>` (lines folded) block scalar, with its chomping indicator. */
private fun blockValue(text: String): String {
    val indicator = text.substringBefore('\n').trim()
    val lines = text.substringAfter('\n', "").lines()
    val indent = indicator.firstOrNull { it.isDigit() }?.digitToInt()
        ?: lines.filter { it.isNotBlank() }.minOfOrNull { line -> line.indexOfFirst { it != ' ' } } ?: 0
    val content = lines.map { it.drop(indent).trimEnd('\r') }
    val joined = if (indicator.startsWith('|')) content.joinToString("\n") else fold(content, keepIndented = true)
    return if ('-' in indicator || joined.isEmpty()) joined else "$joined\n"
}
