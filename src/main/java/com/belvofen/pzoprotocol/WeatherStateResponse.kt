/*
 * Describes a weather state as a rain flag and a night value.
 */
package com.belvofen.pzoprotocol

interface WeatherStateResponse {

    val rain: Boolean
    val night: Float
}
