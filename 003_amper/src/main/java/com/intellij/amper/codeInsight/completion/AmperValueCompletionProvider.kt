package com.intellij.amper.codeInsight.completion

import com.intellij.amper.codeInsight.psiWalker
import com.intellij.amper.codeInsight.schema.AmperElementPathStep
import com.intellij.amper.codeInsight.schema.AmperSchemaProvider
import com.intellij.amper.codeInsight.schema.ResolvedType
import com.intellij.amper.codeInsight.schema.buildAmperElementPath
import com.intellij.amper.findJvmMainFragmentModule
import com.intellij.amper.fromAmperFile
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.patterns.PlatformPatterns.psiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ProcessingContext
import com.jetbrains.jsonSchema.impl.JsonSchemaCompletionContributor
import com.jetbrains.jsonSchema.impl.JsonSchemaType
import org.jetbrains.amper.frontend.types.SchemaObjectDeclaration
import org.jetbrains.amper.frontend.types.SchemaOrigin
import org.jetbrains.amper.frontend.types.SchemaType
import org.jetbrains.amper.frontend.types.render
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import javax.swing.Icon

/** Completes a value of a schema type: one of the providers the value completion contributor dispatches to. */
internal interface AmperValueCompletionProvider {
    fun provideVariantsForValue(
        parameters: CompletionParameters,
        schemaPath: List<AmperElementPathStep>,
        resolvedType: ResolvedType,
        result: CompletionResultSet,
    )
}

/** The object of a catalog entry's lookup item. */
internal class CatalogCompletionEntry(val id: String)

/** A key to write above a nested property, of an object [type]. */
internal class NestedPathEntry(val name: String, val type: SchemaType.ObjectType)

/** A line break at the caret, indented as the caret's line, as typing Enter does. */
internal fun invokeEnterHandler(editor: Editor) {
    val text = editor.document.text
    val lineStart = text.lastIndexOf('\n', editor.caretModel.offset - 1) + 1
    EditorModificationUtil.insertStringAtCaret(editor, "\n" + text.substring(lineStart).takeWhile { it == ' ' })
}

/** The sources of the JVM fragment of the module the file belongs to. */
internal fun chooseMainClassCompletionScope(parameters: CompletionParameters): GlobalSearchScope? =
    parameters.originalFile.findJvmMainFragmentModule()?.let(GlobalSearchScope::moduleScope)

internal fun getIcon(type: SchemaType): Icon? = when (type) {
    is SchemaType.ObjectType, is SchemaType.MapType -> AllIcons.Json.Object
    is SchemaType.ListType -> AllIcons.Json.Array
    else -> null
}

/** Where a plug-in declares a property. */
internal fun findPsiElement(origin: SchemaOrigin?, project: Project): PsiElement? {
    val file = origin?.let { LocalFileSystem.getInstance().findFileByNioFile(it.source) } ?: return null
    return PsiManager.getInstance(project).findFile(file)?.findElementAt(origin.offset)
}

/**
 * Completion by the schema of Amper files: values by the providers of their type (catalog entries, module paths,
 * main classes); where a key is written, the properties of the object there and those of its objects, which
 * write their missing parent keys.
 */
internal class AmperValueCompletionContributor : CompletionContributor() {
    private val providers = listOf(AmperCatalogDependencyCompletionProvider(), AmperModuleDependencyCompletionProvider(), AmperJavaMainClassCompletionProvider())

    init {
        extend(CompletionType.BASIC, psiElement().with(fromAmperFile()), object : CompletionProvider<CompletionParameters>() {
            override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
                val schemaProvider = AmperSchemaProvider.getInstance(parameters.position.project)
                val root = schemaProvider.getRootSchema(parameters.originalFile) ?: return
                val value = parameters.position.parent ?: return
                val keyOf = objectOfKeyAt(value)
                val path = buildAmperElementPath(keyOf ?: value)
                val type = schemaProvider.resolveType(root, path) ?: return
                val objectType = type.schemaType as? SchemaType.ObjectType
                if (keyOf != null && objectType != null && !type.constructedFromKey) {
                    addProperties(value, objectType, result)
                } else {
                    providers.forEach { it.provideVariantsForValue(parameters, path, type, result) }
                }
            }
        })
    }

    /**
     * The object whose key a YAML scalar stands for: the scalar itself in place of the file's root value or alone on the
     * line below its key, the mapping it is written in among keys. Null for a value.
     */
    private fun objectOfKeyAt(value: PsiElement): PsiElement? = when (val parent = (value as? YAMLScalar)?.parent) {
        is YAMLDocument -> value
        is YAMLKeyValue -> value.takeIf { '\n' in value.containingFile.text.substring(parent.textRange.startOffset, value.textRange.startOffset) }
        is YAMLMapping -> parent
        else -> null
    }

    private fun addProperties(position: PsiElement, type: SchemaType.ObjectType, result: CompletionResultSet) {
        val walker = position.psiWalker ?: return
        fun item(property: SchemaObjectDeclaration.Property, path: List<NestedPathEntry>): LookupElementBuilder {
            val jsonType = when (property.type) {
                is SchemaType.ObjectType, is SchemaType.MapType -> JsonSchemaType._object
                is SchemaType.ListType -> JsonSchemaType._array
                else -> null
            }
            val insert = JsonSchemaCompletionContributor.createPropertyInsertHandler(jsonType, "", emptyList(), walker, false)
            val name = (path.map { it.name } + property.name).joinToString(".")
            return LookupElementBuilder.create(property, name).withLookupString(property.name).withTypeText(property.type.render(false))
                .withIcon(getIcon(property.type))
                .withInsertHandler(if (path.isEmpty()) insert else AmperNestedPropertyInsertHandler(path, property, insert))
        }
        for (property in type.declaration.properties) {
            result.addElement(item(property, emptyList()))
            val nested = property.type as? SchemaType.ObjectType ?: continue
            nested.declaration.properties.forEach { result.addElement(item(it, listOf(NestedPathEntry(property.name, nested)))) }
        }
    }
}
