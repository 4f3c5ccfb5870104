/*
 * Works out what a trader charges for an item template. baseTotal multiplies the template price by
 * the default batch count that ShopTradeMath gives for the item type, pack size and trader type.
 * finalTotal applies the 0.85 factor when the hero has skill 22, and both text builders show that
 * same figure. totalForQuantity applies the same factor and rounding to a quantity the caller asks
 * for, passed through ShopTradeMath.clampRequestedQuantity.
 */
package com.belvofen.pzocore.utils

import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzoresources.items.Template
import com.belvofen.pzoresources.shop.ShopTradeMath

/** Цена покупки у торговца с учётом таланта «Скупщик». Коэффициент один, округление — поровну. */
object TraderPrice {

    private const val SKU_MULTIPLIER = 0.85

    fun packQuantity(tpl: Template, traderNpcType: String?): Int =
        ShopTradeMath.defaultBatchCount(tpl.typeItem, tpl.packSize, traderNpcType)

    fun baseTotal(tpl: Template, traderNpcType: String?): Int =
        tpl.price * packQuantity(tpl, traderNpcType)

    /**
     * A null hero counts as not having the skill, so it pays the full price.
     */
    fun hasSkupshchik(hero: Hero?): Boolean =
        hero?.skills?.contains(22) == true

    fun finalTotal(tpl: Template, hero: Hero?, traderNpcType: String?): Int {
        val base = baseTotal(tpl, traderNpcType)
        return if (hasSkupshchik(hero)) {
            // Math.rint rounds to the nearest whole number. Base 100 gives 85, and base 7 gives
            // 5.95, which rounds to 6.
            Math.rint(base * SKU_MULTIPLIER).toInt()
        } else base
    }

    fun totalForQuantity(tpl: Template, hero: Hero?, quantity: Int): Int {
        // The trader type plays no part here, unlike packQuantity.
        val q = ShopTradeMath.clampRequestedQuantity(tpl.typeItem, tpl.packSize, quantity)
        val base = tpl.price * q
        return if (hasSkupshchik(hero)) Math.rint(base * SKU_MULTIPLIER).toInt() else base
    }

    fun buyPriceRubLine(tpl: Template, hero: Hero?, traderNpcType: String?): String {
        // The −15% note appears only when finalTotal has applied the discount.
        return if (hasSkupshchik(hero)) {
            "Цена покупки: ${finalTotal(tpl, hero, traderNpcType)}р. (Скупщик −15%)"
        } else {
            "Цена покупки: ${finalTotal(tpl, hero, traderNpcType)}р."
        }
    }

    fun buyPriceRepaLine(tpl: Template, hero: Hero?, traderNpcType: String?): String {
        return if (hasSkupshchik(hero)) {
            "Цена покупки: ${finalTotal(tpl, hero, traderNpcType)} реп. (Скупщик −15%)"
        } else {
            "Цена покупки: ${finalTotal(tpl, hero, traderNpcType)} реп."
        }
    }
}
