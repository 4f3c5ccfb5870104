/*
 * Handles the server's reply to a level-reward claim on the libGDX render thread. A
 * LevelRewardClaimResponseBin with code 0 replaces the hero's claimed list and requests fresh hero
 * data. Any reply of that type then goes to the HUD, closes the window and reopens the rewards
 * dialog; other replies only show an error message.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzoprotocol.GetHeroDataRequestBin
import com.belvofen.pzoprotocol.rewards.LevelRewardClaimResponseBin

internal class PdaLevelRewardClaimCallback(
    private val hero: Hero,
    private val pda: PdaDialog,
    private val window: Dialog,
    private val skin: Skin,
) : (BincoInterface) -> Unit {
    override fun invoke(response: BincoInterface) {
        Gdx.app.postRunnable {
            val res = response as? LevelRewardClaimResponseBin
            if (res != null) {
                if (res.code == 0) {
                    // Clearing first makes the hero's list match the server's claimed list exactly
                    // instead of merging with older entries.
                    hero.levelRewardsClaimed.clear()
                    res.claimed.forEach { hero.levelRewardsClaimed.add(it) }
                    pda.gameState.connection.send(GetHeroDataRequestBin())
                }
                pda.hud.onLevelRewardClaimResult(res)
                window.hide()
                pda.showLevelRewardsDialog(skin)
            } else {
                pda.hud.showMessage("Ошибка получения награды")
            }
        }
    }
}
