/*
 * Encodes the answer to a clan-join acceptance as a one-byte body: 1 for SUCCESS and 2 for
 * CLAN_ALREADY_EXIST. toMessage prefixes that byte with BINCO_ID 101 encoded as a short, so a full
 * message is the id header followed by one byte.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Ответ на подпись запрос для вступления в клан
 */
enum class AcceptRequestToClanResponseBin : BincoInterface {
    /**
     * Успешно подписался
     */
    SUCCESS,

    /**
     * Клан заполнен
     */
    CLAN_ALREADY_EXIST;

    companion object {
        val BINCO_ID = 101
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>().apply {
            // Both constants are listed, so else is never reached today. A new constant without
            // its own byte here would fall into else and make toBin throw.
            when(this@AcceptRequestToClanResponseBin){
                SUCCESS -> this.add(1.toByte())
                CLAN_ALREADY_EXIST -> this.add(2.toByte())
                else->{
                    throw Exception("Not found enum value")
                }
            }
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>().apply {
            addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
            addAll(this@AcceptRequestToClanResponseBin.toBin().toList())
        }
        return data.toByteArray()
    }
}
