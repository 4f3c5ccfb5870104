/*
 * Pairs a pending request's creation time in ms with its reply callback.
 */
package com.belvofen.pzocore.connection

import com.belvofen.binco.BincoInterface

data class ResponseWaiter(
    val dataTime: Long,
    val onResponse: (BincoInterface) -> Unit
)
