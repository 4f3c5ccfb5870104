/*
 * Serializes a registration request into bytes. toBin concatenates the encoded login and then the
 * encoded password. toMessage puts type id 3, encoded as a short, in front of that body.
 */
package com.belvofen.pzoprotocol.auth

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class RegistrationRequestBin(
    val login: String,
    val password: String
) : BincoInterface {
    companion object {
        val BINCO_ID = 3
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        // Login bytes must come before password bytes, in the same layout as a login request.
        DecodeUtils.stringToBin(login).forEach { data.add(it) }
        DecodeUtils.stringToBin(password).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
