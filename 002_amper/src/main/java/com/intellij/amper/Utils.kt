/*
 * Builds the names and paths used to call the Amper wrapper and to find task outputs. It picks the
 * wrapper script for the current OS, formats module-qualified task names, and derives each task's
 * output directory under the build folder.
 */
package com.intellij.amper

import com.intellij.openapi.util.SystemInfo
import java.nio.file.Path

const val JVM_MODULE_TEST_SUFFIX = ".jvmTest"
const val JVM_MODULE_SUFFIX = ".jvm"

const val AMPER_BUILD_FOLDER = "build"
const val AMPER_BUILD_TASKS_FOLDER = "tasks"
const val AMPER_TASK_compileJvm = "compileJvm"
const val AMPER_TASK_compileJvmTest = "compileJvmTest"

const val AMPER_COMMAND_TASK = "task"
const val AMPER_COMMAND_TOOL = "tool"
const val AMPER_WRAPPER_BAT = "amper.bat"
const val AMPER_WRAPPER_SH = "amper"

fun amperWrapperFileName(): String {
    return if (SystemInfo.isWindows) AMPER_WRAPPER_BAT else AMPER_WRAPPER_SH
}

fun amperModuleTaskName(amperModuleName: String, task: String): String {
    // For module "app" and task "compileJvm" this yields ":app:compileJvm".
    return ":$amperModuleName:$task"
}

fun amperTaskOutput(amperModuleName: String, task: String): String {
    return "_${amperModuleName}_${task}"
}

fun Path.resolveAmperTaskOutput(amperModuleName: String, task: String): Path {
    // Example: for module "app" and task "compileJvm", this resolves to
    // <this>/build/tasks/_app_compileJvm.
    return resolve(AMPER_BUILD_FOLDER).resolve(AMPER_BUILD_TASKS_FOLDER).resolve(amperTaskOutput(amperModuleName, task))
}

/**
 * The wrapper script in this directory, e.g. "<this>/amper".
 */
fun Path.amperWrapperPath(): Path = resolve(amperWrapperFileName())
