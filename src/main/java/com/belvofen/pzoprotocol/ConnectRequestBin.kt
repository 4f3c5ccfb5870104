/*
 * Sends the client's version number to the server. toBin encodes just that one int, and toMessage
 * puts the id 500, as a short, in front of it.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ConnectRequestBin(
    /** Версия клиента; при несовпадении сервер отвечает [ConnectResponseBin.BAD_VERSION]. */
    val version: Int,
) : BincoInterface {

    companion object {
        /** Идентификатор сообщения в протоколе Binco. */
        val BINCO_ID = 500

    }

    /**
     * Returns the same value as BINCO_ID and as the header in toMessage.
     */
    override fun getBincoId(): Int {
        return 500
    }

    override fun toBin(): ByteArray {
        val list = mutableListOf<Byte>()
        DecodeUtils.intToBin(version).forEach { list.add(it) }
        return list.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val list = mutableListOf<Byte>()
        DecodeUtils.shortToBin(500.toShort()).forEach { list.add(it) }
        list.addAll(toBin().toList())
        return list.toByteArray()
    }
}
