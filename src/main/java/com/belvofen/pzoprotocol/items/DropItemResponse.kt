/*
 * Read-only view of a drop reply, exposing a list of item ids.
 */
package com.belvofen.pzoprotocol.items

interface DropItemResponse {
  val itemsId: List<Int>
}
