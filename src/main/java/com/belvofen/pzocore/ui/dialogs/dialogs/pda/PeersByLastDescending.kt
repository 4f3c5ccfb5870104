/*
 * Orders peer keys by their Long value in the map, largest first; keys absent from the map count
 * as 0L and sort after positive values.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import java.util.Comparator
import java.util.HashMap

class PeersByLastDescending(private val last: HashMap<String, Long>) : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(last[b] ?: 0L, last[a] ?: 0L)
}
