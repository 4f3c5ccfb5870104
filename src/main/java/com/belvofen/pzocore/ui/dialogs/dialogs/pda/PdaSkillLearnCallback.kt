/*
 * Applies the server's answer to a skill-learn request on the render thread. On SUCCESS it records
 * the skill, adds any weapon range bonus, charges the price to the skill's branch and refreshes
 * the skills page. The two failure codes show HUD messages, and hero data is re-requested after
 * every reply.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzoprotocol.GetHeroDataRequestBin
import com.belvofen.pzoprotocol.skills.LearnSkillResponseBin

internal class PdaSkillLearnCallback(
    private val hero: Hero,
    private val data: SkillsRepo.SkillData,
    private val pda: PdaDialog,
) : (BincoInterface) -> Unit {
    override fun invoke(response: BincoInterface) {
        Gdx.app.postRunnable {
            when (response) {
                LearnSkillResponseBin.SUCCESS -> {
                    hero.skills.add(data.id)
                    // For example, learning skill 45 adds 30 to weaponRangeBonus, while any id
                    // other than 44, 45 or 46 adds nothing.
                    when (data.id) {
                        44 -> hero.weaponRangeBonus += 10
                        45 -> hero.weaponRangeBonus += 30
                        46 -> hero.weaponRangeBonus += 50
                    }
                    when (data.branch) {
                        SkillsRepo.Branch.COMBAT -> hero.combatExpSpent += data.price
                        SkillsRepo.Branch.SURVIVAL -> hero.survivalExpSpent += data.price
                        SkillsRepo.Branch.SUPPORT -> hero.supportExpSpent += data.price
                        else -> {}
                    }
                    pda.onSkillsPageRefresh?.invoke()
                }
                LearnSkillResponseBin.NOT_ENOUGH_EXP ->
                    pda.hud.showMessage("Недостаточно опыта или не выполнены требования")
                LearnSkillResponseBin.ALREADY_LEARNED ->
                    pda.hud.showMessage("Навык уже изучен")
            }
            // This runs after the when, so it also runs when the reply matches none of the three
            // codes.
            pda.gameState.connection.send(GetHeroDataRequestBin())
        }
    }
}
