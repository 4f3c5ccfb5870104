/*
 * Passes a hero-data response to the game's loadHero together with an EnterGameAction for the same
 * screen. Any failure is printed, sent to the server as a crash note and ends the app.
 */
package com.belvofen.pzocore.screens

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzoprotocol.CrashReportRequestBin
import com.belvofen.pzoprotocol.GetHeroDataResponseBin

internal class HeroDataLoadAction(
    private val screen: MenuScreen,
    private val heroResp: BincoInterface
) : () -> Unit {
    override fun invoke() {
        try {
            // A response of any other type fails this cast and takes the crash path.
            screen.game.loadHero(
                heroResp as GetHeroDataResponseBin,
                EnterGameAction(screen)
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            try {
                val note = "[MenuScreen loadHero/setGameScreen] " + e.stackTraceToString()
                // A note longer than 1400 characters is cut to its first 1400 plus a truncated
                // marker, so a 2000-character trace loses its last 600.
                screen.game.connection.send(
                    CrashReportRequestBin(note.takeIf { it.length <= 1400 } ?: note.take(1400) + "\n...[truncated]")
                )
            } catch (e1: Throwable) {
            }
            // Still reached if sending the report fails, because that error is swallowed.
            Gdx.app.exit()
        }
    }
}
