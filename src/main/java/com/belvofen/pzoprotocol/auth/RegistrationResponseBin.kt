/*
 * Encodes a registration outcome as a single-byte code and wraps it in a message tagged with type
 * id 4. toBin maps each constant to its code. toMessage writes the id, encoded as a short, and
 * then that byte.
 */
package com.belvofen.pzoprotocol.auth

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class RegistrationResponseBin : BincoInterface {

    SUCCESS,
    LOGIN_BAD_SYMBOLS,
    PASSWORD_BAD_SYMBOLS,
    SHORT_LOGIN,
    SHORT_PASSWORD,
    USER_ALREADY_REGISTERED;

    companion object {
        val BINCO_ID = 4
    }

    override fun getBincoId(): Int = BINCO_ID
    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        // Codes 1 to 6 follow declaration order. USER_ALREADY_REGISTERED becomes 6, the same byte
        // LoginResponseBin uses for USER_ALREADY_AUTHORIZED, so only the type id distinguishes
        // them.
        when (this) {
            SUCCESS -> data.add(1)
            LOGIN_BAD_SYMBOLS -> data.add(2)
            PASSWORD_BAD_SYMBOLS -> data.add(3)
            SHORT_LOGIN -> data.add(4)
            SHORT_PASSWORD -> data.add(5)
            USER_ALREADY_REGISTERED -> data.add(6)
            else -> throw Exception("Not found enum value")
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
