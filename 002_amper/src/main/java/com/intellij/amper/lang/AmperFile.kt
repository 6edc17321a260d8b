package com.intellij.amper.lang

import com.intellij.amper.langImpl.AmperFileType
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider

/**
 * A `module.amper` or `project.amper` file. Its statements stand directly in it, as in the braces
 * of an object, so the file itself is the root value.
 */
class AmperFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, AmperLanguage.INSTANCE), AmperElement {
    override fun getFileType(): FileType = AmperFileType
}
