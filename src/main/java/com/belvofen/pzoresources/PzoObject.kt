/*
 * Describes one object: its size, collision boxes, action zones, named media, named lists of
 * display states, a side and a JSONObject of extra data. States point at media by key, so a
 * state's media string must name an entry of the media map. The sealed classes fix closed sets of
 * sides, draw types, media kinds and state kinds.
 */
package com.belvofen.pzoresources

import org.json.JSONObject

data class PzoObject(
    val path: String,
    val name: String,
    val width: Int,
    val height: Int,
    val aabb: List<AABB>,
    val actionZones: List<ActionZone>,
    val media: Map<String, Media>,
    val states: Map<String, List<State>>,
    val side: Side,
    val data: JSONObject
) {

    /**
     * Sealed with two objects, so a when over a Side is exhaustive without an else branch.
     */
    sealed class Side {
        object Client : Side()
        object Server : Side()
    }

    sealed class DrawType {
        object Diffuse : DrawType()
        object Light : DrawType()
    }

    /**
     * Animation media add column and row counts; Sound media have no draw type.
     */
    sealed class Media {
        data class Texture(val name: String, val file: String, val drawType: DrawType) : Media()
        data class Animation(val name: String, val file: String, val columns: Int, val rows: Int, val drawType: DrawType) : Media()
        data class Sound(val name: String, val file: String) : Media()
    }

    /**
     * media is the key of the object's Media entry that the state shows.
     */
    sealed class State {
        data class Animation(
            val media: String,
            val frames: List<Int>,
            val speed: Float,
            val position: Position,
            val padding: Padding,
            val zIndex: Int,
            val isVisible: Boolean,
            val loop: Boolean
        ) : State()

        data class Texture(
            val media: String,
            val position: Position,
            val padding: Padding,
            val isVisible: Boolean,
            val zIndex: Int
        ) : State()
    }

    /**
     * Unlike the other records, Padding and Position have var fields, so they can be changed in
     * place.
     */
    data class Padding (
        var x: Int,
        var y: Int
    )

    data class Position (
        var x: Int,
        var y: Int
    )

    data class AABB (
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int
    )

    data class ActionZone (
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val inState: String,
        val outState: String
    )
}
