/*
 * Encodes a donation purchase request holding a type and a code; toBin writes both strings, and
 * toMessage puts the id 520 as a short in front of them.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class DonateBuyRequestBin(
  val type: String,

  val code: String
) : BincoInterface {

  override fun getBincoId(): Int = BINCO_ID

  companion object {
    val BINCO_ID = 520
  }

  /**
   * Type comes before code; swapping these writes would change the byte layout a reader expects.
   */
  override fun toBin(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.stringToBin(type).forEach { data.add(it) }
    DecodeUtils.stringToBin(code).forEach { data.add(it) }
    return data.toByteArray()
  }

  override fun toMessage(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
    toBin().forEach { data.add(it) }
    return data.toByteArray()
  }
}
