/*
 * Holds the state of one trade: each side's offered money, item ids and submit flag, plus the
 * other side's items as ItemBin objects.
 */
package com.belvofen.pzocore.entities

import com.belvofen.pzoprotocol.items.ItemBin

data class Exchange(
    val id: Int,
    var youProposedMoney: Int,
    val youProposedItems: ArrayList<Int>,
    var youSubmited: Boolean,
    var hisProposedMoney: Int,
    val hisProposedItems: ArrayList<Int>,
    var hisSubmited: Boolean,
    val hisProposedBinItems: ArrayList<ItemBin> = ArrayList(),
)
