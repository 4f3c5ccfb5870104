package com.belvofen.pzoprotocol.clans

/**
 * Its fields match ControlMapResponseBin and its nested PointInfoBin.
 */
interface ControlMapResponse {
    /**
     * Информация по точкам
     */
    val pointInfo: List<PointInfo>

    /**
     * Массив с информацией по точкам
     */
    interface PointInfo {
        val id: Int

        /**
         * Клан, которому принадлежит точка
         */
        val clanName: String
    }
}
