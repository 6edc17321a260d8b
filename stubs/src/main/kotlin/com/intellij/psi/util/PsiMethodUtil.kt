// Stand-in for the IDE host's helpers for Java main methods.
package com.intellij.psi.util

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiMethodImpl

object PsiMethodUtil {
    /** `public static void main(String[] args)`, the array also written as `String...`. */
    @JvmStatic
    fun isMainMethod(method: PsiMethod?): Boolean {
        val declaration = (method as? PsiMethodImpl)?.declaration ?: return false
        val parameter = declaration.parameters.singleOrNull() ?: return false
        val type = parameter.typeAsString + if (parameter.isVarArgs) "[]" else ""
        return declaration.nameAsString == "main" && declaration.isPublic && declaration.isStatic && declaration.type.isVoidType &&
            type.replace(" ", "") in setOf("String[]", "java.lang.String[]")
    }

    @JvmStatic
    fun findMainMethod(aClass: PsiClass): PsiMethod? = aClass.methods.firstOrNull(::isMainMethod)
}
