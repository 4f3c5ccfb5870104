package com.belvofen.pzoresources.shop

/** Расчёт кол-ва за одну сторону сделки (лимиты и стартовые значения). */
object ShopTradeMath {

    const val ABS_MAX_PURCHASE_UNITS = 2000
    const val MAX_DEFAULT_BATCH = 20
    const val BATTERY_BATCH_SPECIAL = 100

    /** Можно ли выбирать кол-во при покупке (батарейки и патроны). */
    fun isQuantityPurchaseAllowed(typeItem: String): Boolean =
        typeItem == "item_battery" || typeItem.startsWith("item_ammo")

    /**
     * Стартовое количество лотов на сделку (всегда ≥ 1).
     * [traderNpcType] для особых правил батареек (nightmare / barman).
     */
    fun defaultBatchCount(typeItem: String, packSize: Int, traderNpcType: String?): Int {
        // Pack sizes of zero or below also give 1.
        if (packSize <= 1) return 1
        if (typeItem == "item_battery") {
            val special = traderNpcType == "nightmare" || traderNpcType == "barman"
            val maxNum = if (special) BATTERY_BATCH_SPECIAL else MAX_DEFAULT_BATCH
            // Example: pack 250 gives 100 for nightmare or barman and 20 for other traders.
            return minOf(packSize, maxNum)
        }
        return minOf(packSize, MAX_DEFAULT_BATCH)
    }

    fun maxQuantityForPicker(typeItem: String, packSize: Int): Int {
        if (!isQuantityPurchaseAllowed(typeItem)) {
            // Batteries never reach here, so the null trader loses nothing.
            return defaultBatchCount(typeItem, packSize, null)
        }
        return ABS_MAX_PURCHASE_UNITS
    }

    fun clampRequestedQuantity(typeItem: String, packSize: Int, requested: Int): Int {
        val max = maxQuantityForPicker(typeItem, packSize)
        // Max is always at least 1, so coerceIn never throws; zero or negative requests become 1.
        return requested.coerceIn(1, max)
    }
}
