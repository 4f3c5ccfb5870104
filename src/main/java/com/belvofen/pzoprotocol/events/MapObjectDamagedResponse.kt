/*
 * Read-only view of a damaged map object's id, life and damage.
 */
package com.belvofen.pzoprotocol.events

interface MapObjectDamagedResponse {
    val id: Int
    val currentLife: Float
    val damage: Float
}
