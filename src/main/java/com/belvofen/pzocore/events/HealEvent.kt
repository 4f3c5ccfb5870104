package com.belvofen.pzocore.events

import com.belvofen.pzocore.game.EventBus

/**
 * Posted through EventBus; life is the target's life after healing.
 */
class HealEvent(
    val targetId: Int,
    val life: Float
) : EventBus.Event
