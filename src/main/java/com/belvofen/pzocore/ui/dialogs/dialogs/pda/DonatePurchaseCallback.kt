/*
 * Runs after a purchase confirmation. On a yes, it checks the pending flag and the hero's donate
 * balance, then sets the flag through the supplied setter and sends a buy request for the type and
 * code.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzoprotocol.DonateBuyRequestBin

class DonatePurchaseCallback(
    private val purchaseInFlight: Boolean,
    private val hud: Hud,
    private val gameState: GameState,
    private val price: Int,
    private val setPurchaseInFlight: (Boolean) -> Unit,
    private val type: String,
    private val code: String
) : Function1<Boolean, Unit> {
    override fun invoke(ok: Boolean) {
        if (!ok) return
        // The flag is the value captured when the callback was built; it is not read again here.
        if (purchaseInFlight) {
            hud.showMessage("Дождитесь завершения покупки")
            return
        }

        val hero = gameState.hero ?: return
        if (hero.donatMoney < price) {
            hud.showMessage("Недостаточно аномалитов")
            return
        }

        setPurchaseInFlight(true)
        gameState.connection.send(DonateBuyRequestBin(type, code))
    }
}
