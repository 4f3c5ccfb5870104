/*
 * Turns a mailbox listing into bytes for sending. toMessage writes the id 367, converted to Short,
 * as a header and then appends toBin. toBin writes the entry count, then each EntryBin's own toBin
 * output back to back, with no separator or per-entry id between entries. Each entry's fields go
 * out in a fixed order, so a reader must decode them in exactly that order.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class GetMailboxResponseBin(val messages: List<EntryBin>) :
    BincoInterface {

    companion object {
        val BINCO_ID = 367
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        // The count comes first so a reader knows how many entries follow. An empty list yields
        // only the count.
        DecodeUtils.intToBin(messages.size).forEach {
            data.add(it)
        }

        messages.forEach {
            // This calls the entry's toBin, not its toMessage, so the 368 header is not repeated
            // inside the listing.
            it.toBin().forEach { item ->
                data.add(item)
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

    /**
     * One mailbox message. Its own toMessage adds the 368 header for when an entry is sent by
     * itself.
     */
    class EntryBin(
        val id: Int,
        val from: String,
        val body: String,
        val money: Int,
        val itemType: String,
        val itemCount: Int,
        val claimed: Boolean,
        val read: Boolean,
        val createdMs: Long,
        val outgoing: Boolean,
    ) : BincoInterface {

        companion object {
            val BINCO_ID = 368
        }

        override fun getBincoId(): Int {
            return BINCO_ID
        }

        /**
         * The field order is id, from, body, money, itemType, itemCount, claimed, read, createdMs,
         * outgoing. Reordering, adding or removing a field changes the layout, and any decoder
         * built on this order breaks.
         */
        override fun toBin(): ByteArray {
            val data = ArrayList<Byte>()

            DecodeUtils.intToBin(id).forEach {
                data.add(it)
            }

            DecodeUtils.stringToBin(from).forEach {
                data.add(it)
            }

            DecodeUtils.stringToBin(body).forEach {
                data.add(it)
            }

            DecodeUtils.intToBin(money).forEach {
                data.add(it)
            }

            DecodeUtils.stringToBin(itemType).forEach {
                data.add(it)
            }

            DecodeUtils.intToBin(itemCount).forEach {
                data.add(it)
            }

            DecodeUtils.boolToBin(claimed).forEach {
                data.add(it)
            }

            DecodeUtils.boolToBin(read).forEach {
                data.add(it)
            }

            DecodeUtils.longToBin(createdMs).forEach {
                data.add(it)
            }

            DecodeUtils.boolToBin(outgoing).forEach {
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

}
