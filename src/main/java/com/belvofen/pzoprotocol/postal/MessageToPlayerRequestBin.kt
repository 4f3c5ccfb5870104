/*
 * Builds a request to send a message to a player. toMessage writes the id 350, converted to Short,
 * as a header, and toBin then appends the player name and then the text as encoded strings.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class MessageToPlayerRequestBin(
    val player: String,
    val text: String,
) : BincoInterface {

    companion object {
        val BINCO_ID = 350
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        // The player name goes before the text, so a reader must decode the two strings in that
        // same order.
        DecodeUtils.stringToBin(player).forEach {
            data.add(it)
        }
        DecodeUtils.stringToBin(text).forEach {
            data.add(it)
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
