package com.intellij.amper.codeInsight

import com.intellij.amper.AmperBundle
import com.intellij.modcommand.FutureVirtualFile
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCreateFile
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.name

/**
 * Let's create a file with [filePath] path - a sequence of
 * directories and the last element being the name of the file.
 *
 * "dir1/dir2/filename" describes the file "filename" in [startDirectory] subtree.
 * It also works with "./" and "../" in the middle/start.
 * "dir/../next/file.kt" ends up the same as "next/file.kt", for example.
 *
 * The returning pair consists of the [FutureVirtualFile] and a command, that assures
 * creation of this file when executed.
 */
fun createFileByRelativePathModCommand(
    startDirectory: VirtualFile,
    filePath: Path,
    fileType: FileType,
    content: String
): Pair<VirtualFile, ModCommand> {
    // Let's find or create the directory tree where we want the file to be created
    // startDirectory is the departure point
    // all the missing
    //       directories and the file
    //       will be in ModCommand
    var finalDirectory: VirtualFile = startDirectory
    // Starting from nop lets each missing directory be chained with andThen; if every directory
    // exists, only the file creation remains.
    var createFileInitialCommand: ModCommand = ModCommand.nop()


    // A bare file name has no parent, so the walk stays in startDirectory. Normalizing first drops
    // "dir/.." pairs, so a skipped directory is not created.
    val newFileDirectoryPath: Path = filePath.normalize().parent ?: Paths.get(".")
    for (part in newFileDirectoryPath) {
        when (part.toString()) {
            "." -> continue
            ".." -> {
                // Going above the file system root returns an error command paired with
                // startDirectory.
                finalDirectory = finalDirectory.parent ?: return startDirectory to
                        ModCommand.error(AmperBundle.message("quickfix.utils.cant.create.file.outside.root"))
            }
            else -> {
                // Existing directories are reused and add no command.
                val existingDirChild = finalDirectory.findChild(part.toString())
                if (existingDirChild != null) {
                    finalDirectory = existingDirChild
                    continue
                }
                val currentDirChild = FutureVirtualFile(finalDirectory, part.toString(), null)
                createFileInitialCommand = createFileInitialCommand
                    .andThen(ModCreateFile(currentDirChild, ModCreateFile.Directory()))
                finalDirectory = currentDirChild
            }
        }
    }

    // The name comes from the last path element, so "dir/../next/file.kt" makes file.kt in next.
    val newFile = FutureVirtualFile(finalDirectory, filePath.name, fileType)
    return newFile to createFileInitialCommand.andThen(
        ModCreateFile(
            newFile, ModCreateFile.Text(content)
        )
    )
}
