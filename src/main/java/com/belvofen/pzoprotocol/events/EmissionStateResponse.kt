/*
 * Read-only view of an emission phase, remaining seconds and shelter flag.
 */
package com.belvofen.pzoprotocol.events

interface EmissionStateResponse {
    val phase: Int
    val secRemaining: Float
    val inShelter: Boolean
}
