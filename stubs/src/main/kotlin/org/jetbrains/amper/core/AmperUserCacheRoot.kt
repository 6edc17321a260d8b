// Stand-in for the build tool's frontend library: the user cache root and the tool's version.
package org.jetbrains.amper.core

import java.nio.file.Path
import kotlin.io.path.isDirectory

sealed interface AmperUserCacheInitializationResult

class AmperUserCacheInitializationFailure(val defaultMessage: String) : AmperUserCacheInitializationResult

/** The user-wide cache directory (`amper.user.cache.root`, or `~/.cache/Amper`). */
data class AmperUserCacheRoot(val path: Path) : AmperUserCacheInitializationResult {
    companion object {
        fun fromCurrentUserResult(): AmperUserCacheInitializationResult {
            System.getProperty("amper.user.cache.root")?.let { return AmperUserCacheRoot(Path.of(it)) }
            val home = System.getProperty("user.home")?.let(Path::of)
            if (home == null || !home.isDirectory()) {
                return AmperUserCacheInitializationFailure("The user home directory '$home' does not exist.")
            }
            return AmperUserCacheRoot(home.resolve(".cache").resolve("Amper"))
        }
    }
}

object AmperBuild {
    const val mavenVersion = "0.9.0"
}
