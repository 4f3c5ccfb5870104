/*
 * Serializes clan info as two strings followed by a counted list: clanName, adminName, the member
 * count as an Int, then each member name in list order. toMessage prefixes BINCO_ID, as a Short,
 * to that body.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class GetClanInfoResponseBin(val clanName: String,
                             val adminName: String,
                             val membersList: List<String>) : BincoInterface {

    companion object {
        val BINCO_ID = 110
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {

        val data = ArrayList<Byte>()

        DecodeUtils.stringToBin(this.clanName).forEach {
            data.add(it)
        }

        DecodeUtils.stringToBin(this.adminName).forEach {
            data.add(it)
        }

        // The count is written before the names, so a reader knows how many strings follow. An
        // empty list yields just the count after the two strings.
        DecodeUtils.intToBin(this.membersList.size).forEach {
            data.add(it)
        }

        this.membersList.forEach {
            DecodeUtils.stringToBin(it).forEach {
                data.add(it)
            }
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
