// Stand-in for the IDE host's directory of sources that the user attached to libraries by hand.
package com.intellij.jarFinder

import java.io.File

object InternetAttachSourceProvider {
    @JvmStatic
    fun getLibrarySourceDir(): File = File(System.getProperty("user.home"), ".ideaLibSources")
}
