/*
 * setState moves the current value into beforeState, stores the new one, then notifies
 * onUpdatedState with both.
 */
package com.belvofen.pzocore.game

interface HasState<T> {
    var currentState: T
    var beforeState: T

    fun setState(state: T) {
        beforeState = currentState
        currentState = state
        onUpdatedState(beforeState, currentState)
    }

    fun onUpdatedState(beforeState: T, newState: T)
}
