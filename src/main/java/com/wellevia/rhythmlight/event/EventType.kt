/*
 * Enumerates three event kinds: network error, new alarm, alarm read.
 */
package com.wellevia.rhythmlight.event

enum class EventType {
    EVENT_NETWORK_ERROR,
    EVENT_HAS_NEW_ALARM,
    EVENT_ALARM_HAS_BEEN_READ
}
