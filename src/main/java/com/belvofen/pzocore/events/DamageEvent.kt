/*
 * Immutable payload posted through EventBus describing damage from one id to another.
 */
package com.belvofen.pzocore.events

import com.belvofen.pzocore.game.EventBus

class DamageEvent(
    val hunterId: Int,
    val targetId: Int,
    val damage: Float,
    val life: Float,
    val crit: Boolean = false
) : EventBus.Event
