/*
 * Failed result of running an Amper tool command, whose logFile defaults to null.
 */
package com.intellij.amper

import com.intellij.openapi.vfs.VirtualFile

data class FailureAmperToolCommandResult(
    override val logFile: VirtualFile? = null
) : RunAmperToolCommandResult
