/*
 * Applies a donate purchase result by storing the new balance on the hero, refreshing the PDA
 * dialog and clearing its in-flight flag. It then shows any message and, on success, asks the
 * server for fresh hero data.
 */
package com.belvofen.pzocore.handlers.donate

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.DonateBuyResponseBin
import com.belvofen.pzoprotocol.GetHeroDataRequestBin

class DonateBuyHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        val msg = response as? DonateBuyResponseBin ?: return
        // Without a hero nothing is applied, so the in-flight flag is not cleared either.
        val hero = gameState.hero ?: return
        hero.donatMoney = msg.donatMoney
        gameState.hud?.pdaDialog?.refreshDonateBalance()
        gameState.hud?.pdaDialog?.donatePurchaseInFlight = false
        // Without a HUD the method stops here, so neither the message is shown nor the hero data
        // request is sent.
        val hudRef = gameState.hud ?: return
        val text = msg.message
        if (text.isNotBlank()) {
            hudRef.shortMessage.pushMessage(text)
        }
        if (msg.ok) {
            gameState.connection.send(GetHeroDataRequestBin())
        }
    }
}
