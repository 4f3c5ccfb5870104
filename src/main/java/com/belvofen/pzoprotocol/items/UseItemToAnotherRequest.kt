/*
 * Read-only pair of player id and item id, mirrored by UseItemToAnotherRequestBin.
 */
package com.belvofen.pzoprotocol.items

interface UseItemToAnotherRequest {
    val playerId: Int
    val itemId: Int

}
