// Stand-in for the IDE host's usage-statistics metric: one event with the field values it records.
package com.intellij.internal.statistic.beans

import com.intellij.internal.statistic.eventLog.events.EventPair

data class MetricEvent(val eventId: String, val data: List<EventPair<*>>) {
    override fun toString() = "$eventId: ${data.joinToString()}"
}
