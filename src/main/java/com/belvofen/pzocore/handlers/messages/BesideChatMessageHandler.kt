/*
 * Sorts nearby chat text into HUD commands and ordinary speech. Text that starts with one of the
 * "@@" tags is parsed into a HUD popup, a tracked quest id, a blessing round id or a short HUD
 * message. Checks run in order and the first match returns. Text with no tag, other than the exact
 * safe-zone phrase, goes to the map-object message pool. It is also added to the global HUD chat
 * when another player said it.
 */
package com.belvofen.pzocore.handlers.messages

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzoprotocol.chat.BesideChatMessageResponseBin

class BesideChatMessageHandler(val gameState: GameState): ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is BesideChatMessageResponseBin) return
        val txt = response.text
        if (txt.startsWith("@@EXP|")) {
            // For "@@EXP|2|150", the parts are "@@EXP", "2" and "150", which gives branch 2 and
            // amount 150. Too few parts or a non-number adds nothing, but the message is still
            // consumed.
            val parts = txt.split("|")
            if (parts.size >= 3) {
                val branch = parts[1].toIntOrNull() ?: return
                val amount = parts[2].toIntOrNull() ?: return
                gameState.hudPopups.add(GameState.HudPopup.Exp(branch, amount))
            }
            return
        }
        if (txt.startsWith("@@REPA|")) {
            val v = txt.removePrefix("@@REPA|").toIntOrNull() ?: return
            // Only positive values produce a popup.
            if (v > 0) gameState.hudPopups.add(GameState.HudPopup.Repa(v))
            return
        }
        if (txt.startsWith("@@BAR_BOUNTY_NEW|")) {
            val name = txt.removePrefix("@@BAR_BOUNTY_NEW|")
            // The name is added even when it is empty.
            gameState.hudPopups.add(GameState.HudPopup.BarBountyQuest(name))
            return
        }
        if (txt.startsWith("@@QUEST_TRACK|")) {
            val qid = txt.removePrefix("@@QUEST_TRACK|").toIntOrNull() ?: return
            gameState.hudTrackedQuestId = qid
            return
        }
        if (txt.startsWith("@@ACH|")) {
            val title = txt.removePrefix("@@ACH|")
            if (title.isNotBlank()) gameState.hudPopups.add(GameState.HudPopup.Achievement(title))
            return
        }
        if (txt.startsWith("@@INFO|")) {
            val info = txt.removePrefix("@@INFO|")
            if (info.isNotBlank()) gameState.hudPopups.add(GameState.HudPopup.Info(info))
            return
        }
        if (txt.startsWith("@@SHORT|")) {
            val short = txt.removePrefix("@@SHORT|")
            // When there is no HUD, the message is lost.
            if (short.isNotBlank()) gameState.hud?.showMessage(short)
            return
        }
        if (txt.startsWith("@@BLESSING_OFFER|")) {
            val rid = txt.removePrefix("@@BLESSING_OFFER|").toIntOrNull() ?: return
            gameState.blessingOfferRoundId = rid
            // Не показываем как обычное системное сообщение.
            return
        }
        // This exact phrase goes only to the HUD message and is kept out of the message pool.
        if (txt == "Вы в безопасной зоне") {
            gameState.hud?.showMessage(txt)
            return
        }
        val objId = response.mapObjectId
        // Every message that reaches this point goes into the pool, whether or not the speaker is
        // known.
        gameState.messagesPool.add(GameState.MapObjectMessage(
            mapObjId = objId,
            text = txt
        ))
        // Добавляем сообщение в глобальный чат HUD для всех игроков (кроме героя)
        val hero = gameState.hero
        val hud = gameState.hud
        // The global chat line needs both a hero and a HUD, and a speaker that is a Player other
        // than the hero.
        if (hero != null && hud != null) {
            val obj = gameState.remoteObjectProcessor.getObject(objId)
            if (obj is Player && obj.id != hero.playerId) {
                hud.addGlobalMessage(obj.name, txt)
            }
        }
    }
}
