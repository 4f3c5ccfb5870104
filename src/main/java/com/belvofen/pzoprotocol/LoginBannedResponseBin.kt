/*
 * Encodes the login-banned response as message 514. toBin writes only the message string through
 * DecodeUtils, and toMessage prepends the id as a short, so the frame is that id followed by the
 * encoded string.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Если аккаунт забанен, отправляется это
 */
class LoginBannedResponseBin(
    val message: String
) : BincoInterface {
    companion object {
        val BINCO_ID = 514
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.stringToBin(message).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
