// Stand-in for the IDE host's java.nio path helpers: find or create a file or directory.
package com.intellij.openapi.util.io

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists

fun Path.findOrCreateFile(): Path = also { if (!exists()) Files.createFile(Files.createDirectories(parent).resolve(fileName)) }

fun Path.findOrCreateFile(relativePath: String): Path = resolve(relativePath).findOrCreateFile()

fun Path.findOrCreateDirectory(): Path = Files.createDirectories(this)
