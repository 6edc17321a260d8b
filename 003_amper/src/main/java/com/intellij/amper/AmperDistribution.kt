package com.intellij.amper

import com.intellij.openapi.util.registry.Registry
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Amper command line as published in its Maven repository (the registry value
 * `amper.distribution.repository`): the latest release and the wrapper scripts of a version.
 */
object AmperDistribution {
    private val cliUrl: String
        get() = Registry.stringValue("amper.distribution.repository").removeSuffix("/") + "/org/jetbrains/amper/cli"

    /** The `release` of the CLI's Maven metadata. */
    suspend fun fetchLatestVersion(): String = withContext(Dispatchers.IO) {
        val metadata = URI("$cliUrl/maven-metadata.xml").toURL().openStream().use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }
        metadata.getElementsByTagName("release").item(0)?.textContent?.trim() ?: error("No release in the Amper CLI metadata")
    }

    /** Writes `amper` (executable) and `amper.bat` of [version] into [dir], replacing older ones. */
    suspend fun downloadAmperWrappersTo(dir: Path, version: String): Unit = withContext(Dispatchers.IO) {
        for (suffix in listOf("", ".bat")) {
            val target = dir.resolve("amper$suffix")
            URI("$cliUrl/$version/cli-$version-wrapper$suffix").toURL().openStream().use {
                Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING)
            }
            target.toFile().setExecutable(true)
        }
    }
}
