/*
 * Turns the message-send result into bytes. toMessage writes the id 351, converted to Short, as a
 * header, followed by the single status byte from toBin.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class MessageToPlayerResponseBin : BincoInterface {
    SUCCESS,
    USER_NOT_FOUND;

    companion object {

        val BINCO_ID = 351

    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        // The codes start at 1 instead of using the ordinal, so SUCCESS is 1 and USER_NOT_FOUND is
        // 2, the same numbering as the mark-as-read result.
        when (this) {
            SUCCESS -> {
                data.add(1)
            }

            USER_NOT_FOUND -> {
                data.add(2)
            }

            else -> throw Exception("Not found enum value")
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }

        this.toBin().forEach {
            data.add(it)
        }

        return data.toByteArray()
    }

}
