// Stand-in for the IDE host's Gradle plug-in: the Gradle projects linked to an IDE project (kept in
// memory) and their unlinking.
package org.jetbrains.plugins.gradle.autolink

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

internal val LINKED_GRADLE_PROJECTS = Key<MutableSet<String>>("gradle.linked.projects")

internal val Project.linkedGradleProjects: MutableSet<String>
    get() = synchronized(this) { getUserData(LINKED_GRADLE_PROJECTS) ?: mutableSetOf<String>().also { putUserData(LINKED_GRADLE_PROJECTS, it) } }

class GradleUnlinkedProjectAware {
    suspend fun unlinkProject(project: Project, externalProjectPath: String) {
        if (project.linkedGradleProjects.remove(externalProjectPath)) println("Gradle: unlinked $externalProjectPath")
    }
}
