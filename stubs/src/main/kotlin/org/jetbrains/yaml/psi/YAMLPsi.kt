// Stand-in for the IDE host's YAML plug-in: the PSI of YAML files.
package org.jetbrains.yaml.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface YAMLPsiElement : PsiElement

interface YAMLFile : PsiFile, YAMLPsiElement {
    val documents: List<YAMLDocument>
}

interface YAMLDocument : YAMLPsiElement {
    val topLevelValue: YAMLValue?
}

interface YAMLValue : YAMLPsiElement

interface YAMLMapping : YAMLValue {
    val keyValues: Collection<YAMLKeyValue>
    fun getKeyValueByKey(keyText: String): YAMLKeyValue?
}

interface YAMLKeyValue : YAMLPsiElement {
    /** The key leaf; null for a value without key. */
    val key: PsiElement?
    /** The key as meant (unquoted). */
    val keyText: String
    val value: YAMLValue?
    /** The scalar value as meant, or the value's text. */
    val valueText: String
}

interface YAMLSequence : YAMLValue {
    val items: List<YAMLSequenceItem>
}

interface YAMLSequenceItem : YAMLPsiElement {
    val value: YAMLValue?
}

interface YAMLScalar : YAMLValue {
    /** The value as meant: unquoted, unescaped, block and multi-line scalars folded. */
    val textValue: String
    val isMultiline: Boolean
}
