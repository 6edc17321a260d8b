// Stand-in for the IDE host's "reveal in file manager": prints the path.
package com.intellij.ide.actions

import java.nio.file.Path

object RevealFileAction {
    @JvmStatic
    fun openFile(file: Path) = println("[reveal] $file")
}
