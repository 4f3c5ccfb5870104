package com.belvofen.pzoprotocol.items

/**
 * Read-only view of one item's fields: id, type, count, bullets, dur and durMax.
 */
interface Item {
  val id: Int
  val type: String
  val count: Int
  val bullets: Int
  val dur: Int
  val durMax: Int
}
