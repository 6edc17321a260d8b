package com.intellij.amper.codeInsight.reference

import com.intellij.amper.codeInsight.AmperInternalDependencyFileReference
import com.intellij.amper.codeInsight.asProperty
import com.intellij.amper.codeInsight.getInternalDependencyVariants
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet

/**
 * The path of a module dependency (`../lib`), segment by segment; the last one names the module file in the
 * directory. The path is the value, or the key of an entry with options (`- ../lib: exported`).
 */
class AmperInternalDependencyReferenceSet(element: PsiElement, path: PsiElement = element.asProperty?.nameElement ?: element) : FileReferenceSet(
    StringUtil.unquoteString(path.text), element,
    path.textRange.startOffset - element.textRange.startOffset + if (StringUtil.isQuotedString(path.text)) 1 else 0,
) {
    override fun createFileReference(range: TextRange?, index: Int, text: String?): FileReference =
        AmperInternalDependencyFileReference(this, range!!, index, text!!)

    /** Completion offers directories, where modules are. */
    override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> = Condition { it.isDirectory }
}

/**
 * Any other entry of a dependency list (Maven coordinates, as a rule): nothing to resolve to; completion offers
 * the other modules and the catalog entries not listed yet. [test] tells a test dependency.
 */
class AmperAnyDependencyReference(element: PsiElement, val test: Boolean) : PsiReferenceBase<PsiElement>(element, soft = true) {
    override fun resolve(): PsiElement? = null

    override fun getVariants(): Array<Any> = (getInternalDependencyVariants(element, false) + AmperGradleCatalogReference(element).variants).toTypedArray()
}

/** A key of the properties file that [fileReference] (the file's reference, given the element) resolves to. */
class AmperFilePropertyReference(element: PsiElement, private val fileReference: (PsiElement) -> PsiReference?) : PsiReferenceBase<PsiElement>(element) {
    private val propertiesFile get() = fileReference(element)?.resolve() as? PropertiesFile

    override fun resolve(): PsiElement? = propertiesFile?.findPropertyByKey(canonicalText)?.psiElement

    override fun getVariants(): Array<Any> = propertiesFile?.properties.orEmpty().mapNotNull { it.key }.toTypedArray()
}
