/*
 * Encodes a login outcome as a single-byte code and wraps it in a message tagged with type id 2.
 * toBin maps each constant to its code. toMessage writes the id, encoded as a short, and then that
 * one byte.
 */
package com.belvofen.pzoprotocol.auth

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class LoginResponseBin : BincoInterface {

    SUCCESS,
    LOGIN_BAD_SYMBOLS,
    PASSWORD_BAD_SYMBOLS,
    SHORT_LOGIN,
    SHORT_PASSWORD,
    USER_ALREADY_AUTHORIZED,
    USER_NOT_FOUND;

    companion object {
        val BINCO_ID = 2
    }

    override fun getBincoId(): Int = BINCO_ID
    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        // Codes run from 1 to 7 in declaration order, so each code is the ordinal plus one:
        // SHORT_LOGIN has ordinal 3 and becomes byte 4.
        when (this) {
            SUCCESS -> {
                data.add(1)
            }
            LOGIN_BAD_SYMBOLS -> {
                data.add(2)
            }
            PASSWORD_BAD_SYMBOLS -> {
                data.add(3)
            }
            SHORT_LOGIN -> {
                data.add(4)
            }
            SHORT_PASSWORD -> {
                data.add(5)
            }
            USER_ALREADY_AUTHORIZED -> {
                data.add(6)
            }
            USER_NOT_FOUND -> {
                data.add(7)
            }
            else -> throw Exception("Not found enum value")
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        // The result is the short-encoded id 2 followed by one code byte.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
