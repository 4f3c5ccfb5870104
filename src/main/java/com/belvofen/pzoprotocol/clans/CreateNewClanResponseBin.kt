package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Ответ на запрос на создание клана
 */
enum class CreateNewClanResponseBin : BincoInterface {
    /**
     * Успешно создали клан
     */
    SUCCESS,

    /**
     * Клан с таким названием уже существует
     */
    CLAN_ALREADY_EXIST,

    /**
     * Слишком длинное или короткое название клана
     */
    SO_LONG_CLAN_NAME,

    /**
     * У игрока уже есть клан
     */
    PLAYER_HAS_CLAN,

    /**
     * Недостаточно внутренней валюты
     */
    NO_MONEY;

    companion object {
        /**
         * This id is written as a short at the start of every message, so it must fit in 16 bits.
         */
        val BINCO_ID = 107
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>().apply {
            // Each result is one byte, numbered 1 to 5 in declaration order from SUCCESS to
            // NO_MONEY. The codes are fixed here rather than taken from the ordinal, so adding or
            // reordering constants needs a matching branch.
            when(this@CreateNewClanResponseBin){
              SUCCESS -> this.add(1.toByte())
                CLAN_ALREADY_EXIST -> this.add(2.toByte())
                SO_LONG_CLAN_NAME -> this.add(3.toByte())
            PLAYER_HAS_CLAN ->this.add(4.toByte())
                NO_MONEY -> this.add(5.toByte())
                else->{
                    throw Exception("Not found enum value")
                }
            }
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>().apply {
            addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
            addAll(this@CreateNewClanResponseBin.toBin().toList())
        }
        return data.toByteArray()
    }
}
