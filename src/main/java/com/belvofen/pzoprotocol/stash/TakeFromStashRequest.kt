/*
 * Declares the item id that a take-from-stash request names.
 */
package com.belvofen.pzoprotocol.stash

interface TakeFromStashRequest {
    val itemId: Int
}
