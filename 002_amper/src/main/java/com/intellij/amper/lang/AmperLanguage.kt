package com.intellij.amper.lang

import com.intellij.amper.langImpl.AmperFileType
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider

class AmperLanguage private constructor() : Language("Amper") {
    companion object {
        @JvmField
        val INSTANCE = AmperLanguage()
    }
}

/**
 * A `module.amper` or `project.amper` file.
 */
class AmperFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, AmperLanguage.INSTANCE) {
    override fun getFileType(): FileType = AmperFileType
}
