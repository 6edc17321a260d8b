// Stand-in for the IDE host's project usage collector base: a group and the metrics of one project.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

abstract class ProjectUsagesCollector {
    abstract fun getGroup(): EventLogGroup
    open fun requiresReadAccess(): Boolean = false
    open fun getMetrics(project: Project): Set<MetricEvent> = emptySet()
}
