// Stand-in for the IDE host's java.nio path helpers: find or create a file.
package com.intellij.openapi.util.io

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists

fun Path.findOrCreateFile(): Path = also { if (!exists()) Files.createFile(Files.createDirectories(parent).resolve(fileName)) }

fun Path.findOrCreateFile(relativePath: String): Path = resolve(relativePath).findOrCreateFile()
