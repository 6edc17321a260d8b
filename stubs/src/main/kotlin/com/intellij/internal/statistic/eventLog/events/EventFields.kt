// Stand-in for the IDE host's usage-statistics event fields: typed fields whose values are checked and
// recorded as the event log would keep them, events that make metrics of them.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.beans.MetricEvent

abstract class EventField<T>(val name: String) {
    /** The value as recorded. */
    open fun record(value: T): Any? = value
    infix fun with(data: T) = EventPair(this, data)
}

class EventPair<T>(val field: EventField<T>, val data: T) {
    override fun toString() = "${field.name}=${field.record(data)}"
}

object EventFields {
    fun Boolean(name: String) = object : EventField<Boolean>(name) {}
    fun Int(name: String) = object : EventField<Int>(name) {}

    /** Recorded as the greatest bound not above the value (the first bound below them all). */
    fun BoundedInt(name: String, bounds: IntArray) = object : EventField<Int>(name) {
        override fun record(value: Int) = bounds.lastOrNull { it <= value } ?: bounds.first()
    }

    /** A value outside [allowed] is recorded as rejected. */
    fun String(name: String, allowed: List<String>) = object : EventField<String?>(name) {
        override fun record(value: String?) = if (value in allowed) value else "<rejected>"
    }
}

class ObjectEventData(vararg val pairs: EventPair<*>) {
    override fun toString() = pairs.joinToString(", ", "{", "}")
}

class ObjectListEventField(name: String, vararg val fields: EventField<*>) : EventField<List<ObjectEventData>>(name)

class EventId1<T>(val eventId: String, val field: EventField<T>) {
    fun metric(value: T) = MetricEvent(eventId, listOf(field with value))
}

class VarargEventId(val eventId: String, val fields: List<EventField<*>>) {
    fun metric(vararg pairs: EventPair<*>) = MetricEvent(eventId, pairs.toList())
}
