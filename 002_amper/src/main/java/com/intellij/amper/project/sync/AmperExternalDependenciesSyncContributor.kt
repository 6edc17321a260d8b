package com.intellij.amper.project.sync

import org.jetbrains.amper.dependency.resolution.ResolutionLevel

/**
 * Contributes dependencies to Amper projects with an outgoing networks request to resolve dependencies.
 */
class AmperExternalDependenciesSyncContributor : AmperDependenciesSyncContributor(ResolutionLevel.NETWORK) {
  /**
   * Resolution runs at NETWORK level, so remote repositories may be queried here.
   */
  override suspend fun externalDependencies(context: AmperSyncContext) {
    resolveDependencies(context)
  }
}
