// Stand-in for the IDE host's navigatable: what can be opened in an editor.
package com.intellij.pom

interface Navigatable {
    fun navigate(requestFocus: Boolean)
}
