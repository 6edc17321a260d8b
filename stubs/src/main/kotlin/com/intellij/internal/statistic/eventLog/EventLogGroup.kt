// Stand-in for the IDE host's usage-statistics event group: events registered with their fields.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.VarargEventId

class EventLogGroup(val id: String, val version: Int) {
    fun <T> registerEvent(eventId: String, field: EventField<T>) = EventId1(eventId, field)
    fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId(eventId, fields.toList())
}
