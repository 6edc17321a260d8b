package com.intellij.amper.lang

import com.intellij.lang.Language

/**
 * The private constructor leaves INSTANCE as the only Amper language object.
 */
class AmperLanguage private constructor() : Language("Amper") {
    companion object {
        @JvmField
        val INSTANCE = AmperLanguage()
    }
}
