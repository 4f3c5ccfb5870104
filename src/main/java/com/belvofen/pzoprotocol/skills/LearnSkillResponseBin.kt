/*
 * Encodes the outcome of learning a skill as a message with id 401, followed by a single status
 * byte chosen for each constant.
 */
package com.belvofen.pzoprotocol.skills

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class LearnSkillResponseBin : BincoInterface {
    SUCCESS,
    NOT_ENOUGH_EXP,
    ALREADY_LEARNED;
    override fun getBincoId(): Int = 401

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        // The status codes start at 1, so they differ from the ordinals: NOT_ENOUGH_EXP writes 2,
        // while its ordinal is 1.
        when(this) {
            SUCCESS -> data.add(1)
            NOT_ENOUGH_EXP -> data.add(2)
            ALREADY_LEARNED -> data.add(3)
            else -> throw Exception("Not found enum value")
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        this.toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 401
    }
}
