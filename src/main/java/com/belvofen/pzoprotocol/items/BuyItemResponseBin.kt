/*
 * Encodes a purchase outcome as a single byte and frames it with type id 251 through toMessage.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.shortToBin

enum class BuyItemResponseBin : BincoInterface {

    SUCCESS,
    NO_MONEY,
    NO_SPACE,
    INVALID;

    companion object {
        val BINCO_ID = 251
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        // Codes run from 0x01 to 0x04 in declaration order but are written out, so they stay fixed
        // if the constants move; NO_SPACE.toMessage() gives the bytes of 251 followed by 0x03.
        when (this) {
            SUCCESS -> {
                data.add(0x01)
            }
            NO_MONEY -> {
                data.add(0x02)
            }
            NO_SPACE -> {
                data.add(0x03)
            }
            INVALID -> {
                data.add(0x04)
            }
            else -> throw Exception("Not found enum value")
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }
}
