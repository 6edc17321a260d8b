// Stand-in for the IDE host's annotations marking the texts of fixes and intentions.
package com.intellij.codeInspection.util

@Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class IntentionName

@Target(AnnotationTarget.TYPE, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class IntentionFamilyName
