package com.intellij.amper.codeInsight.completion

import com.intellij.amper.codeInsight.resolveVariantType
import com.intellij.amper.codeInsight.schema.AmperElementPathStep
import com.intellij.amper.codeInsight.schema.AmperSchemaProvider
import com.intellij.amper.codeInsight.schema.buildAmperElementPath
import com.intellij.amper.isAmperPluginFile
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.AutoCompletionPolicy
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.parentsOfType
import com.intellij.psi.util.startOffset
import com.intellij.util.ProcessingContext
import org.jetbrains.amper.frontend.types.SchemaObjectDeclaration
import org.jetbrains.amper.frontend.types.SchemaType
import org.jetbrains.amper.frontend.types.render
import org.jetbrains.yaml.psi.YAMLDocument
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar

/**
 * Provides completions for ${...} pointing to other places in the current file.
 */
@Suppress("UnstableApiUsage")
class AmperReferenceCompletionProvider : CompletionProvider<CompletionParameters>() {
    override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
        val file = parameters.originalFile
        if (!file.isAmperPluginFile()) return

        val position = parameters.position
        val scalar = position.parent as? YAMLScalar ?: return // we are only interested in values, not keys
        val positionPath = buildAmperElementPath(scalar)
        val project = position.project
        val schemaProvider = AmperSchemaProvider.getInstance(project)
        val schema = schemaProvider.getRootSchema(file) ?: return
        // Strips the leading "${" from the matcher's prefix so the typed name matches lookup
        // strings that are plain dotted paths; "${foo" is matched as "foo".
        val result = result.withPrefixMatcher(result.prefixMatcher.cloneWithPrefix(result.prefixMatcher.prefix.removePrefix("\${")))
        val topLevelMapping = PsiTreeUtil.getParentOfType(position, YAMLDocument::class.java, true)?.topLevelValue as? YAMLMapping
            ?: return

        val prefixData: CompletionPrefixData
        val caretOffset = parameters.offset - scalar.startOffset
        // Takes the text before the caret, keeps what follows the last "${", and cuts at the last
        // dot. "${foo.bar.b" gives "foo.bar", while "${foo" gives "" and falls through to
        // top-level completion.
        val existingReferencePath = scalar.textValue.substring(0, caretOffset).substringAfterLast("\${").substringBeforeLast(".", missingDelimiterValue = "")
        // If we don't have a prefix, we'd like to see all variables from the top-level.
        // Otherwise, we'd like to look at the section indicated by the prefix, e.g. in `foo.bar.b|ar.baz`, `foo.bar` is the current prefix,
        // and we would like to look at the mapping in `foo.bar`, because we want completions for that,
        // and then we want to re-append `foo.bar` as the prefix to all the completions returned from the `foo.bar` section.
        if (existingReferencePath.isNotEmpty()) {
            // Prefix resolution starts from the mapping that holds the value being edited and
            // searches outward.
            val scalarMapping = PsiTreeUtil.getParentOfType(scalar, YAMLMapping::class.java, true) ?: return
            val parts = existingReferencePath.split(".")
            prefixData = findPrefixData(scalarMapping, schema, parts) ?: return
        } else {
            prefixData = CompletionPrefixData(schema, topLevelMapping, emptyList())
        }

        // Both paths start equal; the prefix is stripped from each suggestion by getStrippedName.
        addChildrenThatCanBeReferenced(
            project,
            prefixData.type,
            result,
            positionPath = positionPath,
            mapping = prefixData.mapping,
            currentPath = prefixData.fullPath,
            prefixPath = prefixData.fullPath
        )
    }

    /**
     * Represents information about the prefix for completion given some references.
     * Note that the [fullPath] can be longer than the number of parts in `path`, because either:
     * - The `mapping` existed before and references at the mapping can be before the top-level key
     * - The `path` referred to the prefix, and the part after the last dot contains the prefix
     */
    private class CompletionPrefixData(
        val type: SchemaType,
        val mapping: YAMLMapping?,
        val fullPath: List<String>
    )

    private fun findPrefixData(
        rootMapping: YAMLMapping,
        rootSchema: SchemaType.ObjectType,
        existingReferencePath: List<String>,
    ): CompletionPrefixData? {
        val firstKey = existingReferencePath.firstOrNull() ?: return null
        /**
         * The first reference part is looked up in each enclosing mapping from the innermost
         * outward, so the nearest definition of that key wins.
         */
        val firstKeyValue = rootMapping.parentsOfType<YAMLMapping>(true)
            .firstNotNullOfOrNull { it.getKeyValueByKey(firstKey) }

        val fullPath = mutableListOf<String>()

        // Use the first found key to refine our root schema if found
        val resolvedRootSchema = if (firstKeyValue == null) {
            rootSchema
        } else {
            val provider = AmperSchemaProvider.getInstance(firstKeyValue.project)
            val path = buildAmperElementPath(firstKeyValue)
            // The key's own location is recorded as part of the full path. This lets prefix
            // stripping line up with the absolute property paths built later.
            fullPath.addAll(path.filterIsInstance<AmperElementPathStep.ObjectItem>().map { it.name })
            provider.resolveType(rootSchema, path)?.schemaType ?: return null
        }.let {
            if (firstKeyValue == null || it !is SchemaType.VariantType)
                it
            else
                resolveVariantType(it, firstKeyValue)
        } ?: return null

        // Go down the path that was in the reference string

        var schema: SchemaType = resolvedRootSchema
        var keyValue = firstKeyValue

        // If we already know that the first part of the reference path was a key - it shouldn't be processed again
        val actualExistingPath = if (keyValue == null) existingReferencePath else existingReferencePath.drop(1)
        for (part in actualExistingPath) {
            when (schema) {
                is SchemaType.MapType -> {
                    // Any map key is accepted; only the value type matters for descent.
                    schema = schema.valueType
                }
                is SchemaType.ObjectType -> {
                    val property = schema.declaration.properties.firstOrNull { it.name == part } ?: return null
                    schema = property.type
                }
                else -> return null // Invalid reference
            }

            // Note that keyValue can be a bare key, in which case `value` is null
            val mapping = keyValue?.value as? YAMLMapping
            val newKeyValue = mapping?.getKeyValueByKey(part)
            // This becomes null once the YAML has no node for the part. The schema walk continues,
            // but no YAML mapping is available below that point.
            keyValue = newKeyValue

            // A variant can only be narrowed when a YAML node exists. Otherwise it stays a variant
            // and yields no completions.
            schema = if (schema is SchemaType.VariantType && newKeyValue != null) {
                resolveVariantType(schema, newKeyValue) ?: return null
            } else {
                schema
            }
        }

        fullPath += actualExistingPath

        /**
         * The mapping is null when the last node is missing or is not a mapping. In that case
         * object properties are still offered from the schema, but map entries are not.
         */
        return CompletionPrefixData(schema, keyValue?.value as? YAMLMapping, fullPath)
    }

    private fun addChildrenThatCanBeReferenced(
        project: Project,
        schemaType: SchemaType,
        result: CompletionResultSet,
        positionPath: List<AmperElementPathStep>,
        mapping: YAMLMapping?,
        currentPath: List<String>,
        prefixPath: List<String>
    ) {
        // Only maps and objects have referenceable children; scalar types and unresolved variants
        // add nothing.
        when (schemaType) {
            is SchemaType.MapType -> {
                addMapChildrenThatCanBeReferenced(
                    project,
                    schemaType,
                    result,
                    positionPath,
                    mapping,
                    currentPath = currentPath,
                    prefixPath
                )
            }
            is SchemaType.ObjectType -> {
                addPropertiesThatCanBeReferenced(
                    project,
                    schemaType,
                    result,
                    positionPath,
                    mapping,
                    currentPath,
                    prefixPath
                )
            }
        }
    }

    private fun addMapChildrenThatCanBeReferenced(project: Project, schemaType: SchemaType.MapType, result: CompletionResultSet, positionPath: List<AmperElementPathStep>, mapping: YAMLMapping?, currentPath: List<String>, prefixPath: List<String>) {
        val valueType = schemaType.valueType
        // Map keys exist only in the YAML, so without a mapping there is nothing to list.
        if (mapping == null) return
        for (keyValue in mapping.keyValues) {
            val name = keyValue.keyText
            val keyPath = currentPath + name
            val value = keyValue.value as? YAMLMapping
            val concreteType = when (valueType) {
                is SchemaType.VariantType -> resolveVariantType(valueType, keyValue) ?: continue
                else -> valueType
            }
            addChildrenThatCanBeReferenced(project, concreteType, result, positionPath, value, keyPath, prefixPath)
        }
    }

    private fun addPropertiesThatCanBeReferenced(project: Project, schemaType: SchemaType.ObjectType, result: CompletionResultSet, positionPath: List<AmperElementPathStep>, mapping: YAMLMapping?, currentPath: List<String>, prefixPath: List<String>) {
        val positionPathNames = positionPath.filterIsInstance<AmperElementPathStep.ObjectItem>().map { it.name }

        for (property in schemaType.declaration.properties) {
            val propertyPath = currentPath + property.name
            // Skips the suggestion of the key being edited itself, by its whole path, so a value is
            // not offered a reference to itself; its nested properties are still offered.
            if (property.canBeReferenced && propertyPath != positionPathNames) {
                val strippedName = getStrippedName(propertyPath, positionPath, prefixPath)
                val nameToInsert = strippedName.joinToString(".")
                result.addElement(createPropertyLookupElement(project, property, nameToInsert, strippedName.size))
            }

            val propertyMapping = mapping?.getKeyValueByKey(property.name)?.value as? YAMLMapping
            val propertyType = property.type
            val concreteType = when (propertyType) {
                is SchemaType.VariantType -> mapping?.getKeyValueByKey(property.name)?.let { resolveVariantType(propertyType, it) } ?: continue
                else -> propertyType
            }
            addChildrenThatCanBeReferenced(project, concreteType, result, positionPath, propertyMapping, propertyPath, prefixPath)
        }
    }

    /**
     * Turns a property path into the text to insert. With prefix ["foo","bar"],
     * ["foo","bar","baz"] becomes ["baz"]. Without a prefix, leading names shared with the caret's
     * own path are dropped.
     */
    private fun getStrippedName(propertyPath: List<String>, positionPath: List<AmperElementPathStep>, prefixPath: List<String>): List<String> {
        return if (prefixPath.isNotEmpty()) {
            // If we are looking at completions in a section indicated by the user's prefix,
            // then drop however much was in the prefix
            propertyPath.drop(prefixPath.size)
        } else {
            // If no prefix was input, then we are at the top-level and we should drop all the same path elements
            val positionPathNames = positionPath.filterIsInstance<AmperElementPathStep.ObjectItem>().map { it.name }
            var index = 0
            // At least the last name is always kept. Position [settings, kotlin, x] and property
            // [settings, kotlin, version] give [version], and property [settings] stays
            // [settings].
            val stopAt = propertyPath.size - 1
            while (index < positionPathNames.size && index < stopAt && positionPathNames[index] == propertyPath[index]) {
                index++
            }
            propertyPath.drop(index)
        }
    }

    private fun createPropertyLookupElement(project: Project, property: SchemaObjectDeclaration.Property, fullName: String, nestedness: Int): LookupElement {
        return LookupElementBuilder.create(property, fullName)
            .withIcon(getIcon(property.type))
            .withLookupStrings(property.misnomers)
            .withPsiElement(findPsiElement(property.origin, project))
            .withTypeText(property.type.render(false))
            .withNestedness(nestedness)
    }

    private fun LookupElementBuilder.withNestedness(nestedness: Int): LookupElement {
        val autoCompletion = if (nestedness == 0) AutoCompletionPolicy.SETTINGS_DEPENDENT else AutoCompletionPolicy.NEVER_AUTOCOMPLETE
        // Longer dotted names rank lower: "a" gets priority -1 and "a.b" gets -2. Only nestedness
        // 0 leaves auto-insertion of a single item to the user's settings.
        val priority = -nestedness.toDouble()
        return PrioritizedLookupElement.withPriority(this.withAutoCompletionPolicy(autoCompletion), priority)
    }
}
