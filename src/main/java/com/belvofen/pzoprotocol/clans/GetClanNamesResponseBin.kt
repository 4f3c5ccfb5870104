/*
 * Serializes a list of clan names. toBin writes the list size as an Int and then each name in list
 * order, and toMessage prefixes BINCO_ID, as a Short, to that body.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class GetClanNamesResponseBin(val names: List<String>) : BincoInterface {

    companion object {
        val BINCO_ID = 112
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        // For names = [a, b], the body is the count 2, then a, then b. An empty list gives only
        // the count.
        DecodeUtils.intToBin(this.names.size).forEach {
            data.add(it)
        }

        this.names.forEach {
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
