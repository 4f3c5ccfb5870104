/*
 * Tells the client that a control-point battle has begun. The body is only id, encoded with
 * DecodeUtils.intToBin, and toMessage puts BINCO_ID 102 as a short before it.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Сказать клиенту, когда началось сражение
 */
class BeginControlPointWarResponseBin(
        val id: Int
) : BincoInterface {
    companion object {
        val BINCO_ID = 102
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>().apply {
            // id is the only field, so the body is exactly what intToBin returns for one Int.
            addAll(DecodeUtils.intToBin(id).toList())
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>().apply {
            addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
            addAll(this@BeginControlPointWarResponseBin.toBin().toList())
        }
        return data.toByteArray()
    }
}
