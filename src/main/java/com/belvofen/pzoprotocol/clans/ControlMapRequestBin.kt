/*
 * Asks for the control-point map. The request has no fields, so toBin returns an empty array and
 * toMessage yields only the BINCO_ID 103 short header.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Запрос на получение информации по контрольным точкам
 */
class ControlMapRequestBin : BincoInterface {
    companion object {
        val BINCO_ID = 103
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        // Nothing follows the header, so the receiver must not try to read fields for this id.
        val data = ArrayList<Byte>().apply {
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>().apply {
            addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
            addAll(this@ControlMapRequestBin.toBin().toList())
        }
        return data.toByteArray()
    }
}
