// Stand-in for the IDE host's Gradle plug-in: sets up the Gradle wrapper of a project. No Gradle runs
// here; the wrapper properties naming the version are written and the step is printed.
package org.jetbrains.plugins.gradle.service.execution

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import org.gradle.tooling.CancellationToken
import org.gradle.util.GradleVersion
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

object GradleWrapperHelper {
    @JvmStatic
    fun ensureInstalledWrapper(
        id: ExternalSystemTaskId, projectPath: String, settings: GradleExecutionSettings, gradleVersion: GradleVersion?,
        listener: ExternalSystemTaskNotificationListener, cancellationToken: CancellationToken,
    ) {
        val version = (gradleVersion ?: GradleVersion.current()).version
        Files.createDirectories(Path.of(projectPath, "gradle", "wrapper")).resolve("gradle-wrapper.properties")
            .writeText("distributionUrl=https\\://services.gradle.org/distributions/gradle-$version-bin.zip\n")
        println("Gradle: wrapper $version set up in $projectPath")
    }
}
