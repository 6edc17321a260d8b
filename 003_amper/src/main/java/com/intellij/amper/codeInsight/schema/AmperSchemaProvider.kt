package com.intellij.amper.codeInsight.schema

import com.intellij.amper.isAmperModuleFile
import com.intellij.amper.isAmperPluginFile
import com.intellij.amper.isAmperProjectFile
import com.intellij.amper.isAmperTemplateFile
import com.intellij.amper.plugins.AmperPluginDataProvider
import com.intellij.amper.plugins.getPluginData
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.amper.frontend.project.findModuleFile
import org.jetbrains.amper.frontend.schema.AmperProject
import org.jetbrains.amper.frontend.schema.CatalogDependency
import org.jetbrains.amper.frontend.schema.InternalDependency
import org.jetbrains.amper.frontend.schema.Module
import org.jetbrains.amper.frontend.schema.Template
import org.jetbrains.amper.frontend.types.SchemaObjectDeclaration
import org.jetbrains.amper.frontend.types.SchemaObjectDeclaration.Property
import org.jetbrains.amper.frontend.types.SchemaOrigin
import org.jetbrains.amper.frontend.types.SchemaType
import kotlin.reflect.KClass

/**
 * The type of the value at a path. [constructedFromKey] when the last step is no property but the key that
 * writes a list item with its options (`- ./lib: exported`): the type is then the item's.
 */
class ResolvedType(val schemaType: SchemaType, val constructedFromKey: Boolean)

/** The schema of Amper files. */
@Service(Service.Level.PROJECT)
class AmperSchemaProvider {
    /** The type of the root of a module, template or project file. */
    fun getRootSchema(file: PsiFile): SchemaType.ObjectType? {
        val original = file.originalFile
        return when {
            original.isAmperModuleFile() -> SchemaType.ObjectType(SchemaObjectDeclaration.of(Module::class))
            original.isAmperTemplateFile() -> SchemaType.ObjectType(SchemaObjectDeclaration.of(Template::class))
            original.isAmperProjectFile() -> SchemaType.ObjectType(SchemaObjectDeclaration.of(AmperProject::class))
            original.isAmperPluginFile() -> pluginSchema(original)
            else -> null
        }
    }

    /**
     * A plug-in file: `tasks` by name, each running one of the task actions of the plug-in (the module of the file) with
     * its arguments, which other values of the file may refer to.
     */
    private fun pluginSchema(file: PsiFile): SchemaType.ObjectType {
        val moduleFile = file.virtualFile?.parent?.findModuleFile()
        val data = moduleFile?.let { AmperPluginDataProvider.EP_NAME.extensionList.getPluginData(file.project, it) }
        val actions = data?.taskActions.orEmpty().map { action ->
            SchemaType.ObjectType(SchemaObjectDeclaration("${data!!.id}.${action.name}", action.parameters.map {
                val type = if (it.type == "Boolean") SchemaType.BooleanType else SchemaType.StringType()
                Property(it.name, type, "`${it.type}`", canBeReferenced = true, origin = SchemaOrigin(it.source, it.offset))
            }))
        }
        val task = SchemaObjectDeclaration("Task", listOf(Property("action", SchemaType.VariantType("TaskAction", actions), "The function of the plug-in the task runs, with its arguments")))
        return SchemaType.ObjectType(SchemaObjectDeclaration("Plugin", listOf(Property("tasks", SchemaType.MapType(SchemaType.ObjectType(task)), "The tasks of the plug-in, by name"))))
    }

    /** The type at [path] below [root]; `@` qualifiers of keys (`settings@jvm`) are left out. Null off the schema. */
    fun resolveType(root: SchemaType.ObjectType, path: List<AmperElementPathStep>): ResolvedType? {
        var type: SchemaType = root
        var fromKey = false
        for ((index, step) in path.withIndex()) {
            fromKey = false
            type = when (step) {
                is AmperElementPathStep.ArrayItem -> (type as? SchemaType.ListType)?.elementType ?: return null
                is AmperElementPathStep.ObjectItem -> {
                    if (type is SchemaType.MapType) {
                        type.valueType
                    } else {
                        val name = step.name.substringBefore('@')
                        val objects = ((type as? SchemaType.VariantType)?.variants ?: listOf(type)).filterIsInstance<SchemaType.ObjectType>()
                        objects.firstNotNullOfOrNull { o -> o.declaration.properties.firstOrNull { it.name == name }?.type }
                            ?: type.takeIf { objects.isNotEmpty() && path.getOrNull(index - 1) is AmperElementPathStep.ArrayItem }
                                ?.also { fromKey = true }
                            ?: return null
                    }
                }
            }
        }
        return ResolvedType(type, fromKey)
    }

    companion object {
        fun getInstance(project: Project): AmperSchemaProvider = project.service()
    }
}

/** The type of this element's value by the schema of its file. */
fun PsiElement.resolveAmperType(): ResolvedType? {
    val provider = AmperSchemaProvider.getInstance(project)
    val root = provider.getRootSchema(containingFile ?: return null) ?: return null
    return provider.resolveType(root, buildAmperElementPath(this))
}

/** True for a catalog dependency, or (unless [exactly]) a variant that may be one. */
fun SchemaType.isCatalogDependency(exactly: Boolean): Boolean = isDeclaredBy(CatalogDependency::class, exactly)

/** True for a dependency on a module, or (unless [exactly]) a variant that may be one. */
fun SchemaType.isModuleDependency(exactly: Boolean): Boolean = isDeclaredBy(InternalDependency::class, exactly)

private fun SchemaType.isDeclaredBy(kClass: KClass<*>, exactly: Boolean): Boolean =
    this is SchemaType.ObjectType && declaration.qualifiedName == kClass.qualifiedName ||
        !exactly && this is SchemaType.VariantType && variants.any { it.isDeclaredBy(kClass, true) }
