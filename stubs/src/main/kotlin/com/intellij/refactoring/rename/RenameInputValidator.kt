// Stand-in for the IDE host's rename validators: registered as `renameInputValidator` in plugin.xml, each
// judges the new names of the elements its pattern accepts.
package com.intellij.refactoring.rename

import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

interface RenameInputValidator {
    fun getPattern(): ElementPattern<out PsiElement?>
    fun isInputValid(newName: String, element: PsiElement, context: ProcessingContext): Boolean
}
