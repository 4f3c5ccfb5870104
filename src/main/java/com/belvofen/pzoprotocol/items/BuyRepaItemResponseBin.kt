/*
 * Encodes a BuyRepaItem outcome for the wire as a single tag byte. toMessage puts the
 * short-encoded BINCO_ID 268 in front, so a reader can tell which type follows.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class BuyRepaItemResponseBin : BincoInterface {
  SUCCESS,
  NO_REPA,
  NO_SPACE,
  INVALID;


  companion object {
    val BINCO_ID = 268
  }

  override fun getBincoId(): Int {
    return BINCO_ID
  }

  /**
   * Each constant maps to a fixed byte, 1 through 4 in declaration order, so NO_SPACE becomes the
   * single byte 3. The codes are written out by hand, so reordering the constants does not change
   * them.
   */
  override fun toBin(): ByteArray {
    var data = mutableListOf<Byte>()
    when (this) {
      SUCCESS -> {
        data.add(1)
      }
      NO_REPA -> {
        data.add(2)
      }
      NO_SPACE -> {
        data.add(3)
      }
      INVALID -> {
        data.add(4)
      }
      else -> throw Exception("Not found enum value")
    }


    return data.toByteArray()
  }

  /**
   * The frame is the id bytes from shortToBin followed by the one-byte body from toBin.
   */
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
