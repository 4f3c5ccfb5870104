/*
 * Read-only shape of an armor durability update: the current dur alongside its maximum durMax.
 */
package com.belvofen.pzoprotocol.items

interface RefreshArmorDurResponse {
    val dur: Int
    val durMax: Int
}
