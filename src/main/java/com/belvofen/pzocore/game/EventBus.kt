/*
 * Defines a marker event type and one callback that receives events.
 */
package com.belvofen.pzocore.game

interface EventBus {
    interface Event

    fun onEvent(event: Event)
}
