/*
 * Describes a world stash sync reply: which stash it is, and that stash's items.
 */
package com.belvofen.pzoprotocol.stash

import com.belvofen.pzoprotocol.items.Item

interface SyncWorldStashResponse {
    val stashId: Int
    val items: List<Item>
}
