/*
 * Declares the stash and item ids that a world-stash take request names.
 */
package com.belvofen.pzoprotocol.stash

interface TakeFromWorldStashRequest {
    val stashId: Int
    val itemId: Int
}
