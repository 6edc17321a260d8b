package com.intellij.amper.build

/**
 * One run of the `amper` command line, e.g. `amper build -m app`, shown in the build view as [title].
 */
data class AmperCommand(val commandName: String, val commandArguments: List<String>, val title: String)
