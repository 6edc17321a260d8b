// The start, quick documentation: asks the registered documentation target providers about the element at an
// offset, as the host's quick documentation popup does, and prints what they give.
package com.intellij.amper.example

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider
import com.intellij.psi.referencesAt
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

private val documentationProviders = ExtensionPointName<PsiDocumentationTargetProvider>("com.intellij.platform.backend.documentation.psiTargetProvider")

/** Prints the name and the HTML of the documentation of the element at [offset] of [file] (the target of its reference, if any). */
fun doc(file: Path, offset: Int): Int = withFile(file) { _, psiFile ->
    val leaf = psiFile.findElementAt(offset) ?: return@withFile 1.also { println("Nothing at offset $offset") }
    val referenceTarget = psiFile.referencesAt(offset).firstNotNullOfOrNull { it.resolve() }
    val target = documentationProviders.extensionList.firstNotNullOfOrNull { it.documentationTarget(referenceTarget ?: leaf, leaf) }
        ?: return@withFile 1.also { println("No documentation at offset $offset") }
    println("Documentation: ${target.computePresentation().presentableText}")
    var result = target.computeDocumentation()
    while (result is DocumentationResult.AsyncDocumentation) result = runBlocking { result.supplier() }
    println((result as? DocumentationResult.Documentation)?.html?.trim() ?: "(empty)")
    0
} ?: 1
