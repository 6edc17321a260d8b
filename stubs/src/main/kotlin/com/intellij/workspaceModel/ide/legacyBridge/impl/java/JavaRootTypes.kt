// Stand-in for the IDE host's type ids of Java modules and Java source and resource roots.
package com.intellij.workspaceModel.ide.legacyBridge.impl.java

import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.platform.workspace.jps.entities.SourceRootTypeId

val JAVA_MODULE_ENTITY_TYPE_ID = ModuleTypeId("JAVA_MODULE")
val JAVA_SOURCE_ROOT_ENTITY_TYPE_ID get() = JavaSourceRootTypeUtils.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID
val JAVA_TEST_ROOT_ENTITY_TYPE_ID get() = JavaSourceRootTypeUtils.JAVA_TEST_ROOT_ENTITY_TYPE_ID
val JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID get() = JavaSourceRootTypeUtils.JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID
val JAVA_TEST_RESOURCE_ROOT_ENTITY_TYPE_ID get() = JavaSourceRootTypeUtils.JAVA_TEST_RESOURCE_ROOT_ENTITY_TYPE_ID

object JavaSourceRootTypeUtils {
    val JAVA_SOURCE_ROOT_ENTITY_TYPE_ID = SourceRootTypeId("java-source")
    val JAVA_TEST_ROOT_ENTITY_TYPE_ID = SourceRootTypeId("java-test")
    val JAVA_RESOURCE_ROOT_ENTITY_TYPE_ID = SourceRootTypeId("java-resource")
    val JAVA_TEST_RESOURCE_ROOT_ENTITY_TYPE_ID = SourceRootTypeId("java-test-resource")
}
