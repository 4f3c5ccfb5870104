/*
 * Encodes a donation purchase reply; toBin writes the boolean, then the integer amount, then the
 * message, and toMessage puts the id 521 as a short in front of that body.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class DonateBuyResponseBin(
  val ok: Boolean,

  val donatMoney: Int,

  val message: String
) : BincoInterface {

  override fun getBincoId(): Int = BINCO_ID

  companion object {
    val BINCO_ID = 521
  }

  /**
   * A decoder must read the fields in the same order: flag, amount, message.
   */
  override fun toBin(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.boolToBin(ok).forEach { data.add(it) }
    DecodeUtils.intToBin(donatMoney).forEach { data.add(it) }
    DecodeUtils.stringToBin(message).forEach { data.add(it) }
    return data.toByteArray()
  }

  override fun toMessage(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
    toBin().forEach { data.add(it) }
    return data.toByteArray()
  }
}
