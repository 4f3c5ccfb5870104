/*
 * Read-only view of an inventory: eight untyped slots plus item and equip lists of Item.
 */
package com.belvofen.pzoprotocol.items

interface Inventory {
  val gun: Any
  val gloves: Any
  val boots: Any
  val armor: Any
  val artifact1: Any
  val artifact2: Any
  val artifact3: Any
  val artifact4: Any
  val items: List<Item>
  val equip: List<Item>
}
