/*
 * Suggests JVM main classes for string values whose semantics is JvmMainClass. Methods named
 * "main" are looked up in the Java method-name index within the scope from
 * chooseMainClassCompletionScope, and only real main methods are kept. Each variant inserts the
 * class's fully qualified name. It shows the short name with the package as grey tail text.
 */
package com.intellij.amper.codeInsight.completion

import com.intellij.amper.codeInsight.schema.AmperElementPathStep
import com.intellij.amper.codeInsight.schema.ResolvedType
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.psi.impl.java.stubs.index.JavaMethodNameIndex
import com.intellij.psi.util.PsiMethodUtil
import com.intellij.psi.util.QualifiedName
import org.jetbrains.amper.frontend.types.SchemaType

internal class AmperJavaMainClassCompletionProvider : AmperValueCompletionProvider {
    override fun provideVariantsForValue(
        parameters: CompletionParameters,
        schemaPath: List<AmperElementPathStep>,
        resolvedType: ResolvedType,
        result: CompletionResultSet,
    ) {
        val valueType = resolvedType.schemaType
        if (valueType !is SchemaType.StringType || valueType.semantics != SchemaType.StringType.Semantics.JvmMainClass) {
            return
        }

        val project = parameters.position.project
        // When no scope is chosen, no variants are offered.
        val scope = chooseMainClassCompletionScope(parameters) ?: return
        // The index returns every method named "main", including non-entry-point overloads, so
        // isMainMethod filters them.
        val methods = JavaMethodNameIndex.getInstance().getMethods("main", project, scope)
            .filter { PsiMethodUtil.isMainMethod(it) }
        val elements = methods.mapNotNull { method ->
            val psiClass = method.containingClass ?: return@mapNotNull null
            // Classes without a qualified name are skipped because there is nothing to insert.
            val qualifiedName = psiClass.qualifiedName ?: return@mapNotNull null
            val fullClassName = QualifiedName.fromDottedString(qualifiedName)
            val shortClassName = fullClassName.lastComponent ?: return@mapNotNull null
            // For "com.example.App" the short name is "App" and the tail is " (com.example)". A
            // class in the default package leaves an empty package string, so it gets no tail.
            val packageName = fullClassName.removeLastComponent().toString().takeIf { it.isNotEmpty() }?.let {
                " ($it)"
            }
            // The lookup object is the qualified-name string, while the class is held through a
            // smart pointer for icon and navigation.
            LookupElementBuilder.createWithSmartPointer(fullClassName.toString(), psiClass)
                .withIcon(psiClass.getIcon(0))
                .withPresentableText(shortClassName)
                .withTailText(packageName, true)
        }
        result.addAllElements(elements)
    }
}
