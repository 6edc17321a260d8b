/*
 * Shared plug-in constants: the external-system id, whose display name comes from the bundle key
 * amper, and a fixed list of repository addresses.
 */
package com.intellij.amper

import com.intellij.openapi.externalSystem.model.ProjectSystemId

internal object AmperConstants {
    val systemId: ProjectSystemId = ProjectSystemId("AMPER", AmperBundle.message("amper"))
    val PLUGIN_REPOSITORIES: List<String> = listOf(
        "https://packages.jetbrains.team/maven/p/amper/amper",
        "https://www.jetbrains.com/intellij-repository/releases",
        "https://packages.jetbrains.team/maven/p/ij/intellij-dependencies",
    )
}
