package com.intellij.amper

import com.intellij.amper.example.openAndSync
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.entities
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** What [action] (an example command that must succeed) prints, the sync's lines too. */
fun output(action: () -> Int): String {
    val out = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        assertEquals(0, action())
    } finally {
        System.setOut(out)
    }
    return buffer.toString()
}

/** Writes an empty jar and its pom (with [dependencies]) for `group:name:version` to the local Maven repository [repo]. */
fun mavenArtifact(repo: Path, group: String, name: String, version: String, dependencies: String = "") {
    val base = repo.resolve("${group.replace('.', '/')}/$name/$version").createDirectories().resolve("$name-$version")
    Path.of("$base.jar").writeText("")
    Path.of("$base.pom").writeText("<project><groupId>$group</groupId><artifactId>$name</artifactId><version>$version</version>$dependencies</project>")
}

/** Each IDE module the sync of [root] makes, with its dependencies. */
fun syncedModules(root: Path): Map<String, String> {
    val (project, _) = assertNotNull(openAndSync(root))
    try {
        return project.workspaceModel.currentSnapshot.entities<ModuleEntity>().associate { it.name to it.dependencies.toString() }
    } finally {
        ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    }
}
