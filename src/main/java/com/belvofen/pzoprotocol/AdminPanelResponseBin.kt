/*
 * Carries the server's success flag and message text for an admin-panel request. toBin writes the
 * flag and then the string. toMessage puts the id, as a short, in front of that body.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/** Ответ сервера на [AdminPanelRequestBin]. */
class AdminPanelResponseBin(
    val ok: Boolean,
    val message: String,
) : BincoInterface {

    companion object {
        /** Идентификатор сообщения в протоколе Binco. */
        val BINCO_ID = 516

    }

    /**
     * Kept equal to BINCO_ID and to the short header written in toMessage.
     */
    override fun getBincoId(): Int = 516

    override fun toBin(): ByteArray {
        val list = mutableListOf<Byte>()
        DecodeUtils.boolToBin(ok).forEach { list.add(it) }
        DecodeUtils.stringToBin(message).forEach { list.add(it) }
        return list.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val list = mutableListOf<Byte>()
        DecodeUtils.shortToBin(516.toShort()).forEach { list.add(it) }
        list.addAll(toBin().toList())
        return list.toByteArray()
    }

}
