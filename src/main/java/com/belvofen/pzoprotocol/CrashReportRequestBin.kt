/*
 * Encodes a crash report string as a binco message: toBin writes only the encoded report, and
 * toMessage puts the id 502 as a short in front of it.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class CrashReportRequestBin(
  val report: String
) : BincoInterface {

  override fun getBincoId(): Int = BINCO_ID

  companion object {
    val BINCO_ID = 502
  }

  override fun toBin(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.stringToBin(report).forEach { data.add(it) }
    return data.toByteArray()
  }

  override fun toMessage(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
    toBin().forEach { data.add(it) }
    return data.toByteArray()
  }
}
