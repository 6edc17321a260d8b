// Stand-in for the IDE host's module roots: a module's order entries, of which only its SDK entry
// (the JDK the module inherits from the project) is modelled.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.platform.workspace.jps.entities.InheritedSdkDependency
import com.intellij.workspaceModel.ide.legacyBridge.ModuleBridges

interface OrderEntry {
    val ownerModule: Module
}

class JdkOrderEntry(override val ownerModule: Module) : OrderEntry

class OrderEnumerator(private val module: Module) {
    fun sdkOnly(): OrderEnumerator = this

    /** Passes each entry to [processor] until it returns false. */
    fun forEach(processor: (OrderEntry) -> Boolean) {
        val dependencies = ModuleBridges.findSnapshotModuleEntity(module)?.dependencies.orEmpty()
        if (InheritedSdkDependency in dependencies) processor(JdkOrderEntry(module))
    }
}

class ModuleRootManager private constructor(private val module: Module) {
    fun orderEntries(): OrderEnumerator = OrderEnumerator(module)

    companion object {
        @JvmStatic fun getInstance(module: Module) = ModuleRootManager(module)
    }
}
