// Stand-in for the IDE host's Gradle plug-in: its external-system id.
package org.jetbrains.plugins.gradle.util

import com.intellij.openapi.externalSystem.model.ProjectSystemId

object GradleConstants {
    @JvmField val SYSTEM_ID = ProjectSystemId("GRADLE", "Gradle")
}
