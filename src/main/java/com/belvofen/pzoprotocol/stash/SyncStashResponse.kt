/*
 * Describes a stash sync reply: its items and the maximum slot count.
 */
package com.belvofen.pzoprotocol.stash

import com.belvofen.pzoprotocol.items.Item

interface SyncStashResponse {
    val items: List<Item>
    val maxSlots: Int
}
