// Stand-in for the IDE host's exception for PSI operations an element does not support.
package com.intellij.util

open class IncorrectOperationException(message: String? = null) : RuntimeException(message)
