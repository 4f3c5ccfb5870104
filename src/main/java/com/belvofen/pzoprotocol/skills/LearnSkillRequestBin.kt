/*
 * Serializes a request to learn a skill: toBin encodes the skill number through
 * DecodeUtils.intToBin, and toMessage puts the id 400, converted to a short, in front of it.
 */
package com.belvofen.pzoprotocol.skills

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class LearnSkillRequestBin(
    val skill: Int
) : BincoInterface {
    /**
     * Must stay equal to BINCO_ID, which is the value toMessage actually writes as the header.
     */
    override fun getBincoId(): Int = 400

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.intToBin(this.skill).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        this.toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 400
    }
}
