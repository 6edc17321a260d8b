package com.intellij.amper.codeInsight

import com.intellij.amper.getLiveAmperModel
import com.intellij.psi.PsiFile
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.getModule
import org.jetbrains.amper.frontend.schema.AndroidSigningSettings

/** The Android signing settings of this module file, as it is written now. */
fun PsiFile.getAmperSigningConfig(): AndroidSigningSettings? {
    val file = originalFile.virtualFile ?: return null
    return getLiveAmperModel()?.getModule(file)?.fragments?.firstOrNull { !it.isTest && Platform.ANDROID in it.platforms }?.settings?.android?.signing
}
