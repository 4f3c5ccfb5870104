/*
 * Answers a control-map request with the owning clan of each control point. toBin writes the point
 * count as an Int, then each PointInfoBin body back to back with no per-entry header. Each entry
 * body is its id as an Int, then clanName as a string. toMessage prefixes the whole body with
 * BINCO_ID 104. PointInfoBin has its own id 105 and its own toMessage, but the outer list uses
 * only its toBin.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Ответ на запрос ControlMapRequest
 */
class ControlMapResponseBin(
        val pointInfo: List<PointInfoBin>
) : BincoInterface {
    companion object {
        val BINCO_ID = 104
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>().apply {
            // The count comes first so a reader knows how many entries follow. For an empty list
            // the body is just the encoded 0.
            addAll(DecodeUtils.intToBin(pointInfo.size).toList())
            pointInfo.forEach {
                addAll(it.toBin().toList())
            }
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>().apply {
            addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
            addAll(this@ControlMapResponseBin.toBin().toList())
        }
        return data.toByteArray()
    }

    /**
     * Массив с информацией по точкам
     */
    class PointInfoBin(
            val id: Int,
            val clanName: String
    ) : BincoInterface {
        companion object {
            val BINCO_ID = 105
        }

        override fun getBincoId(): Int {
            return BINCO_ID
        }

        override fun toBin(): ByteArray {
            val data = ArrayList<Byte>().apply {
                addAll(DecodeUtils.intToBin(id).toList())
                addAll(DecodeUtils.stringToBin(clanName).toList())
            }
            return data.toByteArray()
        }

        override fun toMessage(): ByteArray {
            val data = ArrayList<Byte>().apply {
                addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
                addAll(this@PointInfoBin.toBin().toList())
            }
            return data.toByteArray()
        }
    }
}
