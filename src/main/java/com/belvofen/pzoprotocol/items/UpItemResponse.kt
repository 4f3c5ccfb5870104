/*
 * Lists the four values UpItemResponseBin serializes, though that class doesn't implement it.
 */
package com.belvofen.pzoprotocol.items

interface UpItemResponse {
    val id: Int
    val typeItem: String
    val count: Int
    val bullets: Int
}
