package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin
import com.belvofen.pzoprotocol.items.ItemBin

/**
 *
 * @property bincoId Returns an int uniquely identifying the binco subtype
 * @property bin Returns a byte array with the binary data of the object
 * @property message Returns a byte array ready to be sent with bincoId as the two short bytes
 */
class ExchangeItemsUpdateResponseBin(val itemsList: List<Int>, val money: Int, val itemsBinList: List<ItemBin>): BincoInterface {
    companion object {
        val BINCO_ID: Int = 205
    }
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    /**
     * Layout: id count, ids, money, item count, item bytes. Each list is prefixed by its own size,
     * so the two lists may differ in length.
     */
    override fun toBin(): ByteArray {
        val bin: ArrayList<Byte> = ArrayList()
        intToBin(itemsList.size).forEach { bin.add(it) }
        itemsList.forEach { intToBin(it).forEach { b -> bin.add(b) } }
        intToBin(money).forEach { bin.add(it) }
        intToBin(itemsBinList.size).forEach { bin.add(it) }
        // Items are appended with no per-item length, so the reader can find where each ItemBin
        // ends only from its own layout.
        itemsBinList.forEach { it.toBin().forEach { bin.add(it) } }
        return bin.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val msg: ArrayList<Byte> = ArrayList()
        shortToBin(BINCO_ID.toShort()).forEach { msg.add(it) }
        toBin().forEach { msg.add(it) }
        return msg.toByteArray()
    }
}
