/*
 * Applies server weather to the weather state and the sound system: rain on or off, night
 * darkness, and a night sound mode switched by a darkness threshold.
 */
package com.belvofen.pzocore.handlers.mapevents

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.WeatherStateResponseBin

class WeatherStateHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is WeatherStateResponseBin) return
        val weather = gameState.weatherState

        // Дождь
        if (response.rain) {
            // Start or stop is called on every response, whether or not rain was already in that
            // state.
            weather.startRain()
            Sounds.playRain()
        } else {
            weather.stopRain()
            Sounds.stopRain()
        }

        // Ночь
        val nightAlpha = response.night
        weather.nightAlpha = nightAlpha

        // Ночной режим звука включается, когда темнота достигает порога 0.55
        Sounds.setNightMode(nightAlpha >= 0.55f)
    }
}
