/*
 * Ignores its project, root and reload arguments and returns a new TestProgressReporter on every
 * call.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperProgressReporter
import com.intellij.openapi.project.Project
import java.nio.file.Path

class TestAmperProgressReporterFactory : AmperProgressReporterFactory {
  override fun createProgressReporter(project: Project, projectRoot: Path, explicitReload: Boolean): AmperProgressReporter {
    return TestProgressReporter()
  }
}
