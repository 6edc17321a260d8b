// Stand-in for the IDE host's Gradle plug-in: links a Gradle project; no Gradle sync runs here, the
// link is kept and printed.
package org.jetbrains.plugins.gradle.service.project.open

import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.autolink.linkedGradleProjects

suspend fun linkAndSyncGradleProject(project: Project, externalProjectPath: String) {
    project.linkedGradleProjects += externalProjectPath
    println("Gradle: linked and synced $externalProjectPath")
}
