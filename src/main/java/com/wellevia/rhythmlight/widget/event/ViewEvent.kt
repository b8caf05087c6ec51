/*
 * Event carrying an EventType; toString renders the runtime object's fields as JSON with Gson.
 */
package com.wellevia.rhythmlight.widget.event

import com.wellevia.rhythmlight.event.EventType
import com.google.gson.Gson

open class ViewEvent(val eventType: EventType) {
    private val TAG = this::class.java.simpleName

    override fun toString(): String {
        return Gson().toJson(this@ViewEvent)
    }
}
