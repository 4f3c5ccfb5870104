/*
 * Lets a type apply field updates given as integer-keyed values.
 */
package com.belvofen.pzocore.game

interface SyncFields<T> {
    fun sync(fields: HashMap<Int, Any?>)
}
