/*
 * Read-only shape of an ammunition update, pairing the bullet count with current and maximum
 * durability.
 */
package com.belvofen.pzoprotocol.items

interface RefreshBulletsResponse {
    val bullets: Int
    val dur: Int
    val durMax: Int
}
