package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin

/**
 *
 * @property bincoId Returns an int uniquely identifying the binco subtype
 * @property bin Returns a byte array with the binary data of the object
 * @property message Returns a byte array ready to be sent with bincoId as the two short bytes
 */
class ExchangeItemsUpdateRequestBin(val itemsList: List<Int>, val money: Int): BincoInterface {
    companion object {
        val BINCO_ID: Int = 204
    }
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val bin: ArrayList<Byte> = ArrayList()
        // The count comes before the elements so a reader knows how many ints to take before
        // reaching money. An empty list writes only a zero count. For [7, 9], the bytes are 2, 7,
        // 9, then money.
        intToBin(itemsList.size).forEach { bin.add(it) }
        itemsList.forEach { intToBin(it).forEach { b -> bin.add(b) } }
        intToBin(money).forEach { bin.add(it) }
        return bin.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val msg: ArrayList<Byte> = ArrayList()
        shortToBin(BINCO_ID.toShort()).forEach { msg.add(it) }
        toBin().forEach { msg.add(it) }
        return msg.toByteArray()
    }
}
