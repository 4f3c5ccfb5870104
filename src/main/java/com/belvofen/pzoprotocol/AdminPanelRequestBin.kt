/*
 * Carries one admin-panel command and encodes it for Binco. toBin writes the operation, the target
 * name, the string parameter and the two int parameters in that fixed order. toMessage puts the
 * message id, as a short, in front of that body. Any decoder must read the fields in the same
 * order.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/** Запрос админ-панели. Сервер отвечает [AdminPanelResponseBin]. */
class AdminPanelRequestBin(
    val operation: Int,
    val targetPlayerName: String,
    val stringParam: String,
    val intParam1: Int,
    val intParam2: Int,
) : BincoInterface {

    companion object {
        /** Идентификатор сообщения в протоколе Binco. */
        val BINCO_ID = 515

    }

    /**
     * Must stay equal to BINCO_ID and to the short written in toMessage.
     */
    override fun getBincoId(): Int = 515

    override fun toBin(): ByteArray {
        val list = mutableListOf<Byte>()
        DecodeUtils.intToBin(operation).forEach { list.add(it) }
        DecodeUtils.stringToBin(targetPlayerName).forEach { list.add(it) }
        DecodeUtils.stringToBin(stringParam).forEach { list.add(it) }
        DecodeUtils.intToBin(intParam1).forEach { list.add(it) }
        DecodeUtils.intToBin(intParam2).forEach { list.add(it) }
        return list.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val list = mutableListOf<Byte>()
        // 515 fits in a short, so toShort keeps the id unchanged.
        DecodeUtils.shortToBin(515.toShort()).forEach { list.add(it) }
        list.addAll(toBin().toList())
        return list.toByteArray()
    }

}
