package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.createProperty
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.psiWalker
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiFile
import org.jetbrains.yaml.YAMLLanguage

/**
 * Registers the given [moduleRef] in the file [projectFile] in its `modules` property.
 *
 * If the property is absent in the project file, it is created.
 *
 * If the module was already there or if registration was successful, the method returns normally.
 * If registration was impossible (for example, couldn't create the `modules` property
 * in `project.amper`), an exception is _thrown_.
 */
fun doRegisterAmperModule(projectFile: PsiFile, moduleRef: String) {
    val propertiesList = projectFile.findTopLevelProperty("modules")
    val syntaxAdapter = projectFile.psiWalker?.getSyntaxAdapter(projectFile.project)
    if (propertiesList == null) {
        // The property is created with a placeholder value "a" so that it has a value element,
        // which is replaced by the array below.
        val property = createProperty(projectFile, "modules", "a")!!
        // Only a wrapper whose own element is the created property is accepted; otherwise the !!
        // throws, as the contract above requires.
        val propertyWrapper = property.psiWalker?.getParentPropertyAdapter(property)?.let { PropertyWrapper(it) }
            ?.takeIf { it.ownElement == property }!!
        val valueElement = propertyWrapper.valueElement!!

        val array = syntaxAdapter?.createEmptyArray(projectFile.project)
        array?.let { syntaxAdapter.addArrayItem(it, moduleRef) }
        valueElement.replace(array!!)

        // single() throws unless the file has exactly one root.
        if (projectFile.language is YAMLLanguage) {
            // In YAML the property's parent element is added to the root
            (projectFile.psiWalker?.getRoots(projectFile) ?: emptyList()).single().add(property.parent)
        } else {
            (projectFile.psiWalker?.getRoots(projectFile) ?: emptyList()).single().add(property)
        }
    } else {
        val asArray = propertiesList.valueElement?.let { it.psiWalker?.createValueAdapter(it) }?.asArray
        val isAdded = asArray?.elements
            ?.map { it.delegate }
            ?.any {
                // Only string literals count, compared after unquoting, so a quoted entry matches
                // the bare moduleRef.
                it.psiWalker?.createValueAdapter(it)?.takeIf { it.isStringLiteral }
                    ?.let { StringUtil.unquoteString(it.delegate.text) } == moduleRef
            } ?: false
        if (!isAdded) {
            syntaxAdapter?.addArrayItem(propertiesList.valueElement!!, moduleRef)
        }
    }
}
