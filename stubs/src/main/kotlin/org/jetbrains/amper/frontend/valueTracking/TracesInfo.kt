// Stand-in for the build tool's frontend library: where the value of a setting in effect comes from.
package org.jetbrains.amper.frontend.valueTracking

import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFile
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.aomBuilder.readProjectModel
import org.jetbrains.amper.frontend.api.LinkedValue
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.project.StandaloneAmperProjectContext
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.amper.problems.reporting.NoopProblemReporter
import org.jetbrains.amper.frontend.api.SchemaDoc
import kotlin.reflect.KClass
import kotlin.reflect.full.hasAnnotation
import kotlin.reflect.full.memberProperties

/**
 * For a setting [value] of [file] (a module file, or a template its modules apply): the value each
 * platform of the modules ends with, in the [contexts] (platform names; all when empty), and where it is
 * written (Markdown). Empty for other values.
 */
fun tracesInfo(value: LinkedValue?, file: PsiFile, @Suppress("UNUSED_PARAMETER") productType: ProductType?, contexts: Collection<String>): String {
    val path = value?.path?.takeIf { it.size > 1 && it[0] in setOf("settings", "test-settings") } ?: return ""
    if ((value.property.returnType.classifier as KClass<*>).hasAnnotation<SchemaDoc>()) return "" // an object: its values tell
    val virtualFile = file.originalFile.virtualFile ?: return ""
    val context = StandaloneAmperProjectContext.find(virtualFile, file.project, NoopProblemReporter) ?: return ""
    val filePath = virtualFile.toNioPath()
    val modules = with(NoopProblemReporter) { readProjectModel(context, emptyList()) }.modules
        .filter { it.source.moduleDir == filePath.parent || it.origin.apply.orEmpty().any { template -> template.value == filePath } }
    val leaves = contexts.mapNotNull { Platform[it] }.flatMap { it.leaves }.toSet()
    val key = path.drop(1).joinToString(".")
    val lines = modules.flatMap { module -> module.fragments.filter { it.isTest == (path[0] == "test-settings") && it.platforms.size == 1 } }
        .filter { leaves.isEmpty() || it.platforms.single() in leaves }
        .map { fragment ->
            // A shorthand (`compose: enabled`) is traced at its parent key.
            val trace = generateSequence(key) { it.substringBeforeLast('.', "").ifEmpty { null } }.firstNotNullOfOrNull { fragment.settings.traces[it] }
            val where = (trace as? PsiTrace)?.psiElement?.let { psi ->
                val psiFile = psi.containingFile
                val line = StringUtil.offsetToLineNumber(psiFile.text, psi.textRange.startOffset) + 1
                "`${psi.text}` (${context.projectRootDir.toNioPath().relativize(psiFile.virtualFile.toNioPath())}:$line)"
            } ?: "`${path.drop(1).fold(fragment.settings as Any?) { obj, name -> obj?.let { o -> o::class.memberProperties.firstOrNull { it.name == name }?.getter?.call(o) } }}` (default)"
            "- ${fragment.module.userReadableName}, ${fragment.platforms.single().pretty}: $where"
        }
    return if (lines.isEmpty()) "" else "Values in effect:\n\n" + lines.joinToString("\n")
}
