package com.intellij.amper.codeInsight.catalog

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperInvocationElement
import com.intellij.amper.lang.AmperInvocationExpression
import com.intellij.amper.lang.AmperProperty
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.lang.AmperValue
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

fun findGradleCatalog(element: PsiElement): VirtualFile? = findGradleCatalog(element.project)

/**
 * The catalog at the project root wins over gradle/libs.versions.toml. The result is null when the
 * project directory can't be determined or neither file exists.
 */
fun findGradleCatalog(project: Project): VirtualFile? {
    val projectDir = ProjectUtil.guessProjectDir(project)
    return projectDir?.findChild("libs.versions.toml")
        ?: projectDir?.findChild("gradle")?.findChild("libs.versions.toml")
}

internal fun getDependencyNames(parent: PropertyWrapper?): Set<String> {
    // A missing section, or a section whose value is not an array, gives an empty set.
    val values = parent?.valueElement?.getArrayElements() ?: return emptySet()
    return values
        .mapNotNull { value ->
            value.getDependencyText() ?: value.getObjectPropertyName()
        }
        .map {
            // Drops the last ':'-separated part, so "com.example:lib:1.2" becomes
            // "com.example:lib". Text without ':' is kept whole.
            it.substringBeforeLast(':')
        }
        .toSet()
}

internal fun findParentDependenciesSection(element: PsiElement): PropertyWrapper? {
    val walker = element.getPsiWalker()
    // The element must be a value itself, or the sole value, name or whole of its parent property.
    // Otherwise the walker is dropped and only the fallback below applies.
    return (walker
        ?.takeIf { it.createValueAdapter(element) != null
                || walker.getParentPropertyAdapter(element)?.takeIf { p -> p.values.singleOrNull() == element || p.nameValueAdapter?.delegate == element || p.delegate == element } != null }
        ?.getParentContainer(element)
        ?.let { container ->
            val dependenciesValue = generateSequence(element.parent) { it.parent }
                .takeWhile { it != container }
                .mapNotNull { walker.createValueAdapter(it)?.asArray }
                .firstOrNull()
                ?.delegate
                ?: walker.createValueAdapter(container)?.asArray?.delegate
            dependenciesValue
        }
        ?.getParentProperty()
        // Fallback: the property three levels above an invocation or property element
        ?: (element.parent as? AmperInvocationExpression ?: element.parent as? AmperProperty)?.parent?.parent?.parent?.let { p -> p.getParentProperty()?.takeIf { it.ownElement == p } }
        )?.takeIf {
            // Accepts "dependencies", "Dependencies", "test-dependencies" and "testDependencies",
            // each with an optional "@qualifier" suffix. A property with no name is rejected.
            it.name?.matches(Regex("(test-?)?[dD]ependencies(@.+)?")) == true
        }
}

private fun PsiElement.getPsiWalker(): JsonLikePsiWalker? {
    return when {
        // Leaf tokens are routed by their parent's language. Any other element gets no walker, so
        // every helper below yields null for it.
        this is YAMLPsiElement
                || this is LeafPsiElement && this.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE

        this is AmperElement
                || this is LeafPsiElement && this.parent is AmperElement -> AmperJsonLikePsiWalker

        else -> null
    }
}

private fun PsiElement.getArrayElements(): List<PsiElement>? =
    getPsiWalker()?.createValueAdapter(this)?.asArray?.elements?.map { it.delegate }

private fun PsiElement.getObjectProperties(): List<PropertyWrapper>? =
    getPsiWalker()?.createValueAdapter(this)?.asObject?.propertyList?.map { PropertyWrapper(it) }

private fun PsiElement.getParentProperty(): PropertyWrapper? =
    getPsiWalker()?.getParentPropertyAdapter(this)?.let { PropertyWrapper(it) }

/**
 * An object entry counts only when it holds exactly one key, and that key is the name.
 */
private fun PsiElement.getObjectPropertyName(): String? =
    getObjectProperties()?.singleOrNull()?.name
        ?: (this as? AmperInvocationExpression)?.let { PsiTreeUtil.getChildrenOfTypeAsList(this, AmperValue::class.java).singleOrNull()?.getDependencyText() }

private fun PsiElement.getDependencyText(): String? = when (this) {
    is AmperInvocationElement -> this.invocationExpression.arguments.singleOrNull()?.getStringValue() ?: getDependencyTextFromProperty()
    else -> getDependencyTextFromProperty()
}

/**
 * A string literal is unquoted. Any other value falls back to the name of its parent property.
 */
private fun PsiElement.getDependencyTextFromProperty() : String? =
    getPsiWalker()
        ?.let { walker ->
            walker
                .createValueAdapter(this)
                ?.let { if (it.isStringLiteral) StringUtil.unquoteString(it.delegate.text) else null }
                ?: walker.getParentPropertyAdapter(this)?.name
        }

// References to product types, platforms or "$" variables are taken as written; anything else must be a string literal
private fun PsiElement.getStringValue(): String? = when (this) {
    is AmperReferenceExpression -> this.text.takeIf { t -> t.endsWith("App") }
        ?.let { _ -> ProductType.Companion.values().firstOrNull { it.value == this.text.removeSuffix("App") + "/app" } }?.value
        ?: this.text.takeIf { Platform.get(this.text) != null }
        ?: this.text.takeIf { it.startsWith("$") && this.parent !is AmperReferenceExpression }
    else -> null
} ?: this.getPsiWalker()?.createValueAdapter(this)?.let { if (it.isStringLiteral) StringUtil.unquoteString(it.delegate.text) else null }
