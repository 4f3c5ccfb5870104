/*
 * Serializes an inventory into one body. The body holds the eight slot values, each as a full
 * tagged message, then the items list and the equip list, each prefixed by its count. Slots are
 * typed only as BincoInterface, so each one writes its own id header, and any implementing type
 * can fill a slot. List entries are ItemBin and are written with toBin only, without headers.
 * toMessage adds the short-encoded BINCO_ID 255 in front of it all.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class InventoryBin(

  val gun: BincoInterface,

  val gloves: BincoInterface,

  val boots: BincoInterface,

  val armor: BincoInterface,

  val artifact1: BincoInterface,

  val artifact2: BincoInterface,

  val artifact3: BincoInterface,

  val artifact4: BincoInterface,

  val items: List<ItemBin>,

  val equip: List<ItemBin>,

  ) : BincoInterface {
  companion object {
    val BINCO_ID = 255
  }

  override fun getBincoId(): Int {
    return BINCO_ID
  }

  override fun toBin(): ByteArray {
    var data = mutableListOf<Byte>()
    // Slots use toMessage, not toBin, so each slot's header shows which type fills it. The fixed
    // order, gun through artifact4, is part of the format.
    gun.toMessage().forEach { item ->
      data.add(item)
    }
    gloves.toMessage().forEach { item ->
      data.add(item)
    }
    boots.toMessage().forEach { item ->
      data.add(item)
    }
    armor.toMessage().forEach { item ->
      data.add(item)
    }
    artifact1.toMessage().forEach { item ->
      data.add(item)
    }
    artifact2.toMessage().forEach { item ->
      data.add(item)
    }
    artifact3.toMessage().forEach { item ->
      data.add(item)
    }
    artifact4.toMessage().forEach { item ->
      data.add(item)
    }

    // List entries carry no header, so this count tells a reader how many ItemBin bodies follow.
    // For example, two items give the count followed by two toBin bodies.
    DecodeUtils.intToBin(items.size).forEach { item ->
      data.add(item)
    }

    items.forEach { item ->
      item.toBin().forEach { item ->
        data.add(item)
      }
    }

    // equip follows items with the same count-then-bodies layout.
    DecodeUtils.intToBin(equip.size).forEach { item ->
      data.add(item)
    }

    equip.forEach { item ->
      item.toBin().forEach { item ->
        data.add(item)
      }
    }

    return data.toByteArray()
  }

  override fun toMessage(): ByteArray {
    val data = mutableListOf<Byte>()

    DecodeUtils.shortToBin(bincoId.toShort()).forEach { item ->
      data.add(item)
    }

    toBin().forEach { item ->
      data.add(item)
    }


    return data.toByteArray()
  }
}
