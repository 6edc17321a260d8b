/*
 * Resolves dependencies at the LOCAL resolution level in the local-dependencies sync step by
 * calling the inherited resolveDependencies.
 */
package com.intellij.amper.project.sync

import org.jetbrains.amper.dependency.resolution.ResolutionLevel

private class AmperLocalDependenciesSyncContributor: AmperDependenciesSyncContributor(ResolutionLevel.LOCAL) {
    override suspend fun localDependencies(context: AmperSyncContext) {
        resolveDependencies(context)
    }
}
