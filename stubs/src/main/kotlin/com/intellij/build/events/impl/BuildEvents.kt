// Stand-in for the IDE host's build events: start, output and finish of a build and its result.
package com.intellij.build.events.impl

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.execution.process.ProcessOutputType

class StartBuildEventImpl(val buildDescriptor: DefaultBuildDescriptor, message: String) : BuildEvent(buildDescriptor.id, null, message)

class OutputBuildEventImpl(parentId: Any?, text: String?, val outputType: ProcessOutputType) : BuildEvent(Any(), parentId, text.orEmpty())

class FinishBuildEventImpl(id: Any, parentId: Any?, val eventTime: Long, message: String, val result: EventResult) : BuildEvent(id, parentId, message)

class SuccessResultImpl(val isUpToDate: Boolean = false) : EventResult

class FailureResultImpl(val message: String?) : EventResult
