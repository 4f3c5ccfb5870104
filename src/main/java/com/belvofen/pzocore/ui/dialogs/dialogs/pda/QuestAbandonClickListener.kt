/*
 * Handles the abandon button on the quests page. When abandoning is allowed and a hero exists, it
 * sends an abandon request for the quest id. The reply is passed through gameState.contextCall,
 * and then either the local quest state is updated or a message is shown for the two refusal
 * codes.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.quests.AbandonQuestResponseBin

class QuestAbandonClickListener(
    private val canAbandon: Boolean,
    private val questsPage: PdaDialog.QuestsPage,
    private val questId: Int
) : ClickListener() {
    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        // Returns before the click sound, so a disabled button stays silent.
        if (!canAbandon) return
        Sounds.playClick()
        val hero = questsPage.gameState.hero ?: return
        // The reply arrives on the network thread; the quest list is changed on the render thread.
        hero.abandonQuest(questId) { resp -> questsPage.gameState.contextCall {
            when (resp) {
                AbandonQuestResponseBin.SUCCESS -> {
                    hero.quests.remove(questId)
                    // Clears the HUD tracker, with -1 meaning no quest, only if it was following
                    // the dropped quest.
                    if (questsPage.gameState.hudTrackedQuestId == questId) {
                        questsPage.gameState.hudTrackedQuestId = -1
                    }
                    questsPage.selectedQuestId = null
                    questsPage.selectionVersion++
                    questsPage.update()
                }
                AbandonQuestResponseBin.NOT_ACTIVE -> questsPage.hud.showMessage("Квест не активен")
                AbandonQuestResponseBin.CANNOT_ABANDON -> questsPage.hud.showMessage("Этот квест нельзя сбросить")
            }
        } }
    }
}
