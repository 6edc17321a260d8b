/*
 * Adds library coordinates as dependency entries to an Amper module file, written either in YAML
 * or in the Amper language, by editing its PSI tree in place. The entry point finds the
 * dependencies block that matches the fragment modifier and test flag, and drops any coordinates
 * already listed there. It builds the new items with createDependencyElement and wraps them in a
 * fresh block parsed from a throwaway file. If a matching block exists, its items are extended, or
 * the whole block is replaced when it is empty; otherwise the new block goes before
 * test-dependencies or settings, or after the last top-level property. YAML edits end by
 * unblocking the document and reformatting, and two small helpers convert IDE scopes and library
 * descriptors into Amper scope and coordinate strings.
 */
package com.intellij.amper

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.arrayElements
import com.intellij.amper.codeInsight.asProperty
import com.intellij.amper.codeInsight.createDependencyElement
import com.intellij.amper.codeInsight.findAllDependenciesProperties
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.getDependencyText
import com.intellij.amper.codeInsight.objectProperties
import com.intellij.amper.codeInsight.psiWalker
import com.intellij.amper.codeInsight.topLevelValues
import com.intellij.amper.lang.AmperContextName
import com.intellij.amper.lang.AmperContextualStatement
import com.intellij.amper.lang.AmperLanguage
import com.intellij.amper.langImpl.adapter.AmperSyntaxAdapter
import com.intellij.lang.Language
import com.intellij.openapi.roots.ExternalLibraryDescriptor
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.codeStyle.CodeStyleManager
import org.jetbrains.amper.frontend.schema.DependencyScope
import org.jetbrains.yaml.YAMLElementGenerator
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLSequence

/**
 * Returns without any edit when nothing new remains, when the file has no psi walker, or when no
 * syntax adapter is available.
 */
fun addDependenciesToModuleFile(
    moduleFile: PsiFile,
    dependenciesToAdd: List<String>,
    fragmentModifier: String = "",
    scope: DependencyScope? = null,
    isTest: Boolean = false,
    exported: Boolean = false
) {
    val allExistingDependencies = moduleFile.findAllDependenciesProperties()
    val dependenciesProperty = findExistingDependencies(allExistingDependencies, fragmentModifier, isTest, moduleFile.language)
    // Comparison is on exact dependency text, so adding ["a:b:1", "c:d:2"] to a block that lists
    // "a:b:1" leaves only ["c:d:2"], while "a:b:2" would still count as new.
    val actuallyNewDeps = filterOnlyNewDependencies(dependenciesToAdd, dependenciesProperty)
    if (actuallyNewDeps.isEmpty()) {
        return
    }
    val walker = moduleFile.psiWalker ?: return
    val syntaxAdapter = walker.getSyntaxAdapter(moduleFile.project) ?: return
    // ALL and null both mean no scope is written on the items; only compile-only and runtime-only
    // pass their schema value on.
    val scopeValue = when (scope) {
        DependencyScope.COMPILE_ONLY, DependencyScope.RUNTIME_ONLY -> scope.schemaValue
        DependencyScope.ALL, null -> null
    }
    val dependenciesElements = actuallyNewDeps.map {
        moduleFile.createDependencyElement(syntaxAdapter, it, scopeValue, exported)
    }
    // The full block is built even when one already exists; in that case only its value's items
    // are taken, through getDependenciesProperty.
    val dependenciesElement = createDependenciesElement(fragmentModifier, dependenciesElements, isTest, moduleFile)
    if (dependenciesProperty != null) {
        addToExistingDeps(dependenciesProperty, getDependenciesProperty(dependenciesElement), moduleFile)
    } else {
        insertDependenciesInFile(dependenciesElement, moduleFile)
    }
}

/**
 * TEST keeps the unrestricted ALL scope and sets the flag to true, which routes the dependency
 * into the test-dependencies block instead.
 */
fun com.intellij.openapi.roots.DependencyScope.toAmperScopeAndTest(): Pair<DependencyScope, Boolean> {
    return when (this) {
        com.intellij.openapi.roots.DependencyScope.COMPILE -> DependencyScope.ALL to false
        com.intellij.openapi.roots.DependencyScope.TEST -> DependencyScope.ALL to true
        com.intellij.openapi.roots.DependencyScope.RUNTIME -> DependencyScope.RUNTIME_ONLY to false
        com.intellij.openapi.roots.DependencyScope.PROVIDED -> DependencyScope.COMPILE_ONLY to false
    }
}

fun ExternalLibraryDescriptor.getCoordinates(): String {
    val groupAndArtifact = "$libraryGroupId:$libraryArtifactId"
    // Versions are tried in this order: preferred, then max, then min; when none is found or the
    // choice is blank, the result is just "group:artifact".
    val versionToAdd = preferredVersion ?: maxVersion ?: minVersion
    if (versionToAdd.isNullOrBlank()) {
        return groupAndArtifact
    }
    return "$groupAndArtifact:$versionToAdd"
}

private fun findExistingDependencies(
    allExistingDependencies: List<PropertyWrapper>?,
    fragmentModifier: String,
    isTest: Boolean,
    language: Language
): PropertyWrapper? {
    // singleOrNull also yields null when several properties match, so duplicated blocks make the
    // caller create another block instead of picking one.
    val dependenciesName = if (isTest) "test-dependencies" else "dependencies"
    return allExistingDependencies
        // For YAML we are looking for exact match with fragmentModifier
        // While for non-YAML file (i.e. AmperLanguage) there is annotation [with fragmentModifier]
        ?.singleOrNull {
            when {
                // A blank modifier matches only the plain name; YAML appends the modifier to the
                // key with no separator, while Amper needs the plain name plus a preceding context
                // name whose text equals the modifier.
                fragmentModifier.isBlank() -> it.name == dependenciesName
                language is YAMLLanguage -> it.name == dependenciesName + fragmentModifier
                language is AmperLanguage -> it.name == dependenciesName && (fragmentModifier == getFragmentModifierFromAnnotation(it))
                else -> error("Unsupported language $language")
            }
        }
}

private fun getFragmentModifierFromAnnotation(dependenciesProperty: PropertyWrapper): String? {
    // Only the nearest non-whitespace sibling is checked, so anything else placed between the
    // context name and the property, such as a comment, gives null and no match.
    val sibling = dependenciesProperty.ownElement.prevSibling(skipWhiteSpaces = true)
    return (sibling as? AmperContextName)?.text
}

private fun PsiElement.prevSibling(skipWhiteSpaces: Boolean): PsiElement? {
    var result = prevSibling
    while (skipWhiteSpaces && result is PsiWhiteSpace) {
        result = result.prevSibling
    }
    return result
}

/**
 * Filter out dependencies that are already present
 */
private fun filterOnlyNewDependencies(
    dependenciesToAdd: List<String>,
    dependenciesProperty: PropertyWrapper?
): List<String> {
    // Without an existing block every requested coordinate is treated as new, including repeats
    // within the request itself.
    if (dependenciesProperty == null) {
        return dependenciesToAdd
    }
    val actualPropsList = dependenciesProperty.valueElement
        ?.let { element ->
            // If we have key: { one, two, three } -- this is how
            // object representation is stored in parse tree.
            element.objectProperties
                .orEmpty()
                .mapNotNull { it.ownElement.getDependencyText() }
        }
        .orEmpty()

    val actualArrayList = dependenciesProperty.valueElement
        ?.let { element ->
            // If we have
            // key:
            //    - one
            //    - two
            //    - three
            // -- this is how array representation is looking in parse tree
            element.arrayElements
                .orEmpty()
                .mapNotNull { it.getDependencyText() }
        }
        .orEmpty()
    // Both the object layout and the array layout are read from the same value element and
    // combined, so either form of existing block is recognised.
    val actualDependencies = actualPropsList + actualArrayList
    // Duplicates inside dependenciesToAdd are not removed here, only those already present in the
    // file.
    return dependenciesToAdd.filter {
        it !in actualDependencies.toSet()
    }
}

private fun getDependenciesProperty(dependencies: PsiElement): PropertyWrapper {
    // A contextual statement, which wraps a block that has a modifier, is unwrapped to its object
    // element before being read as a property.
    val dependenciesPsiElement = when (dependencies) {
        is AmperContextualStatement -> dependencies.objectElement
        else -> dependencies
    }
    return dependenciesPsiElement.asProperty
        ?: throw IllegalArgumentException("Unable to extract dependencies property from given PsiElement")
}

private fun addToExistingDeps(
    existingDependencies: PropertyWrapper,
    newDependencies: PropertyWrapper,
    psiFile: PsiFile,
) {
    val ownElement = existingDependencies.ownElement
    // An empty existing block is swapped for the new one as a whole, which keeps its position; the
    // returned replacement is what gets reformatted.
    if (!hasItems(existingDependencies, psiFile.language)) {
        val replaced = ownElement.replace(newDependencies.ownElement)
        reformatIfYaml(replaced, psiFile)
        return
    }
    val existingList = existingDependencies.valueElement
        ?: throw IllegalArgumentException("Unable to access existing dependencies list")
    val newItems = newDependencies.valueElement?.children
        ?: throw IllegalArgumentException("New dependencies were not created properly")
    // A line break goes after the last existing child, and then all new children, separators
    // included, are copied after it as one range, so the first new item starts on its own line.
    val eol = createEol(psiFile)
    val lastAddedElement = existingList.addAfter(eol, existingList.children.lastOrNull())
    existingList.addRangeAfter(newItems.first(), newItems.last(), lastAddedElement)
    reformatIfYaml(ownElement, psiFile)
}

private fun hasItems(
    existingDependencies: PropertyWrapper,
    language: Language
): Boolean {
    // YAML counts the key-value's own children, while Amper counts the children of its value
    // element; a missing value counts as empty.
    return when (language) {
        is YAMLLanguage -> {
            existingDependencies.ownElement.children.isNotEmpty()
        }
        is AmperLanguage -> {
            existingDependencies.valueElement?.children?.isNotEmpty() ?: false
        }
        else -> error("Unsupported language $language")
    }
}

private fun createDependenciesElement(
    fragmentModifier: String,
    dependenciesItems: List<PsiElement>,
    isTest: Boolean,
    psiFile: PsiFile
): PsiElement {
    return when (psiFile.language) {
        is YAMLLanguage -> {
            val propertyName = if (isTest) "test-dependencies" else "dependencies"
            val dependenciesName = if (fragmentModifier.isBlank()) {
                propertyName
            } else {
                "$propertyName$fragmentModifier"
            }
            val yamlElementGenerator = YAMLElementGenerator.getInstance(psiFile.project)
            // The placeholder value only lets the generator produce a key-value pair; it is
            // replaced by an empty sequence on the next lines.
            val yamlWithDependencies =
                yamlElementGenerator.createDummyYamlWithText(
                    """
        $dependenciesName: fake
      """.trimIndent()
                )
            val dependenciesKeyValue = yamlWithDependencies.findTopLevelProperty(dependenciesName)!!.ownElement as YAMLKeyValue
            val sequence = dependenciesKeyValue.value?.replace(yamlElementGenerator.createEmptySequence()) as YAMLSequence
            // Each element is placed inside a new sequence item, and a line break is added before
            // every appended item, so each item sits on its own line.
            dependenciesItems.forEach { element ->
                val item = yamlElementGenerator.createEmptySequenceItem()
                item.value?.replace(element)
                sequence.addBefore(yamlElementGenerator.createEol(), sequence.add(item))
            }
            dependenciesKeyValue
        }
        is AmperLanguage -> {
            // For modifier M, the test flag set and one item X, this builds
            // "M\n\"test-dependencies\" {\n  X\n}\n"-style text, which is then parsed; single()
            // throws unless exactly one top-level value results.
            val content = buildString {
                if (fragmentModifier.isNotBlank()) {
                    append(fragmentModifier).append('\n')
                }
                if (isTest) {
                    append("\"test-dependencies\"")
                } else {
                    append("dependencies")
                }
                appendLine(" {")
                for (item in dependenciesItems) {
                    append("  ")
                    appendLine(item.text)
                }
                append("}")
            }
            val dummyFile = AmperSyntaxAdapter.createDummyAmperFile(content, psiFile.project)
            val root = dummyFile.topLevelValues.orEmpty().single()
            root.firstChild!!
        }
        else -> throw IllegalStateException("Unsupported language ${psiFile.language}")
    }
}

// TODO: Understand what to do with settings
private fun insertDependenciesInFile(newDependencies: PsiElement, psiFile: PsiFile) {
    // TODO: Add support for several roots in PSI
    val root = psiFile.topLevelValues.orEmpty().singleOrNull() ?: return
    // test-dependencies takes priority over settings, so the new block lands before
    // test-dependencies whenever that block exists.
    val insertionAnchor = getInsertionAnchor(psiFile)
    val result = when {
        insertionAnchor != null -> {
            insertBeforeAnchor(root, newDependencies, insertionAnchor)
        }

        else -> {
            insertAtTheEndOfFile(root, newDependencies)
        }
    }
    reformatIfYaml(result, psiFile)
}

private fun insertAtTheEndOfFile(
    rootElement: PsiElement,
    newElement: PsiElement
): PsiElement {
    // A root whose object properties are null raises IllegalArgumentException instead of adding
    // the block.
    val lastProperty: PsiElement =
        rootElement.objectProperties?.last()?.ownElement
            ?: throw IllegalArgumentException("Unable to find a place to add dependencies block")
    // Two line breaks go directly after the old last property, which places them between it and
    // the inserted block to leave a blank line.
    return rootElement.addAfter(newElement, lastProperty).also {
        addDoubleEolAfter(lastProperty, rootElement)
    }
}

private fun insertBeforeAnchor(
    rootElement: PsiElement,
    elementToInsert: PsiElement,
    anchor: PsiElement
): PsiElement {
    // The line breaks follow the inserted block, separating it from the anchor that now comes
    // after it.
    return rootElement.addBefore(elementToInsert, anchor).also {
        addDoubleEolAfter(it, rootElement)
    }
}

private fun getInsertionAnchor(psiFile: PsiFile): PsiElement? {
    val settings = psiFile.findTopLevelProperty("settings")?.ownElement
    val testDependencies = psiFile.findTopLevelProperty("test-dependencies")?.ownElement
    return testDependencies ?: settings
}

private fun addDoubleEolAfter(anchor: PsiElement, rootElement: PsiElement) {
    // A fresh line-break element is created on each pass; each is added right after the anchor, so
    // the second one ends up before the first.
    repeat(2) {
        val eol = createEol(anchor.containingFile)
        rootElement.addAfter(eol, anchor)
    }
}

private fun createEol(psiFile: PsiFile): PsiElement {
    val project = psiFile.project
    return when (psiFile.language) {
        is AmperLanguage -> {
            AmperSyntaxAdapter.createEol(project)
        }
        is YAMLLanguage -> {
            YAMLElementGenerator.getInstance(project).createEol()
        }
        else -> error("Unsupported language ${psiFile.language}")
    }
}

private fun reformatIfYaml(psiElement: PsiElement, psiFile: PsiFile) {
    if (psiFile.language is YAMLLanguage) {
        val project = psiFile.project
        // Pending PSI-to-document changes are flushed and the document unblocked before the code
        // style manager reformats; Amper-language files skip this step entirely.
        PsiDocumentManager.getInstance(project)
            .doPostponedOperationsAndUnblockDocument(psiFile.fileDocument)
        CodeStyleManager.getInstance(project).reformat(psiElement)
    }
}
