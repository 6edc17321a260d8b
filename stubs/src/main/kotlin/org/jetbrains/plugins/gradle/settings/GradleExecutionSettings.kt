// Stand-in for the IDE host's Gradle plug-in: how Gradle is run.
package org.jetbrains.plugins.gradle.settings

enum class DistributionType { BUNDLED, DEFAULT_WRAPPED, LOCAL, WRAPPED }

class GradleExecutionSettings {
    var distributionType: DistributionType? = null
}
