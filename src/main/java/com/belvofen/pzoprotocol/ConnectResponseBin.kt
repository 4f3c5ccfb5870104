/*
 * Encodes the server's verdict on a connect request as a Binco message. toBin writes a single byte
 * for the constant, and toMessage puts the id, as a short, in front of that byte.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/** Ответ сервера на [ConnectRequestBin]. */
enum class ConnectResponseBin : BincoInterface {
    /** Версия клиента подходит. */
    SUCCESS,

    /** Версия клиента не подходит. */
    BAD_VERSION;

    companion object {
        /** Идентификатор сообщения в протоколе Binco. */
        val BINCO_ID = 501

    }

    override fun getBincoId(): Int = 501

    override fun toBin(): ByteArray {
        val list = mutableListOf<Byte>()

        // The codes are fixed at 1 and 2 rather than the enum ordinals, so the decoder has to map
        // them back the same way. A new constant needs its own branch here.
        when (this){
            SUCCESS -> list.add(1)
            BAD_VERSION -> list.add(2)
            else -> throw Exception("Not found enum value")
        }

        return list.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val list = mutableListOf<Byte>()
        DecodeUtils.shortToBin(501.toShort()).forEach { list.add(it) }
        list.addAll(toBin().toList())
        return list.toByteArray()
    }
}
