/*
 * Read-only view of the list of item ints being removed.
 */
package com.belvofen.pzoprotocol.events

interface PlayerRemoveItemsResponse {
    val items: List<Int>
}
