/*
 * Keeps an int-keyed map of disposables for one map object, and act takes two float coordinates.
 */
package com.belvofen.pzocore.processors

import com.badlogic.gdx.utils.Disposable
import com.belvofen.pzocore.entities.MapObject

class SoundProcessor(mapObject: MapObject) {
    private val audioMixer = HashMap<Int, Disposable>()

    fun act(cx: Float, cy: Float) {

    }
}
