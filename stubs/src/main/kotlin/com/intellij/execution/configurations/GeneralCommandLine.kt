// Stand-in for the IDE host's command line of an external process.
package com.intellij.execution.configurations

import java.nio.file.Path

class GeneralCommandLine(vararg command: String) {
    val command: List<String> = command.toList()
    var workDirectory: Path? = null
        private set

    fun withWorkingDirectory(path: Path?) = apply { workDirectory = path }

    fun createProcess(): Process = ProcessBuilder(command).directory(workDirectory?.toFile()).start()
}
