package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.viewport.ScreenViewport
import com.badlogic.gdx.utils.viewport.Viewport
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.Chat
import com.belvofen.pzocore.ui.dialogs.ChargeDialog
import com.belvofen.pzocore.ui.dialogs.ChargeStubDialog
import com.belvofen.pzocore.ui.dialogs.MzaDialog
import com.belvofen.pzocore.ui.dialogs.NpcDialog
import com.belvofen.pzocore.ui.dialogs.PlayerInfoDialog
import com.belvofen.pzocore.ui.dialogs.SkillsDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisChoiceDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisStubDialog
import com.belvofen.pzocore.ui.dialogs.dialogs.ConfirmDialog
import com.belvofen.pzocore.ui.dialogs.dialogs.MessageDialog
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.PdaDialog
import com.belvofen.pzocore.ui.dialogs.exchange.ExchangeDialog
import com.belvofen.pzocore.ui.dialogs.exchange.ExchangeRequestDialog
import com.belvofen.pzocore.ui.dialogs.inventory.InventoryDialog
import com.belvofen.pzocore.ui.dialogs.postal.PostalDialog
import com.belvofen.pzocore.ui.dialogs.squad.SquadInviteDialog
import com.belvofen.pzocore.ui.dialogs.stash.PersonalStashDialog
import com.belvofen.pzocore.ui.dialogs.stash.StashDialog
import com.belvofen.pzocore.ui.dialogs.trade.RepaTradeDialog
import com.belvofen.pzocore.ui.dialogs.trade.TradeDialog
import com.belvofen.pzocore.ui.squad.SquadPanel
import kotlin.math.hypot

class Hud(
    val gameState: GameState
) {
    var viewport: Viewport = ScreenViewport()
    val shortMessage = ShortMessage(null)
    val stage: Stage = Stage(viewport)
    val allgroup = Group()

    var skin: Skin

    private var mzaTargetSignalId: Int? = null

    private val isTutorialMap: Boolean
        get() = gameState.currentMapId == "map-battle-3"

    /** Клиентская проверка безопасных зон по прямоугольникам. */
    private fun isClientSafeZone(mapId: String, px: Float, py: Float): Boolean {
        // These four rectangles are checked on every map, whatever mapId is.
        if (isClientSafeZoneInside(px, py, 6_800f, 10_400f, 2_600f, 2_400f)) return true
        if (isClientSafeZoneInside(px, py, 7_400f, 6_700f, 1_200f, 1_300f)) return true
        if (isClientSafeZoneInside(px, py, 4_300f, 1_300f, 600f, 400f)) return true
        if (isClientSafeZoneInside(px, py, 15_300f, 130f, 550f, 381f)) return true
        // Дополнительные зоны только для карты map-battle-3.
        if (mapId == "map-battle-3") {
            if (isClientSafeZoneInside(px, py, 250f, 7_600f, 1_200f, 1_200f)) return true
            if (isClientSafeZoneInside(px, py, 4_600f, 4_600f, 1_000f, 1_000f)) return true
        }
        return false
    }

    private val mzaTex = Texture("items/device_mza.png")
    private val mzaTexGreen = Texture("items/device_mza_green.png")
    private val mzaIcon = Image(TextureRegionDrawable(TextureRegion(mzaTex)))

    private var mzaBlinkT = 0f
    private var mzaBlinkOn = false

    /**
     * The workbench zone exists only on the map "map". Elsewhere, or without a player, the flag is
     * reset to false.
     */
    private fun refreshWorkbenchZone(pl: com.belvofen.pzocore.mapobjects.units.Player?) {
        if (gameState.currentMapId != "map" || pl == null) {
            gameState.inWorkbenchZone = false
            return
        }
        val tx = 8270f
        val ty = 7490f
        val radius = 50f
        // The zone is a circle of radius 50 around (8270, 7490). A distance of exactly 50 still
        // counts as inside.
        val inZone = hypot((pl.x - tx).toDouble(), (pl.y - ty).toDouble()).toFloat() <= radius
        gameState.inWorkbenchZone = inZone
        // The hint position is written only while inside, so outside the zone the last written
        // values remain.
        if (inZone) {
            gameState.workbenchHintWorldX = tx
            gameState.workbenchHintWorldY = ty
        }
    }
    private var tutorialDialog: MessageDialog? = null

    private val tutorialQuestArtId: Int

    private fun showTutorial(text: String) {
        // Hides the previous tutorial before showing the new one, so only one stays on stage.
        tutorialDialog?.hide()
        tutorialDialog = MessageDialog(text, skin)
        tutorialDialog?.show(stage)
    }

    /**
     * These dialogs are built during Hud initialization and receive this. Properties declared
     * further down, such as chat and the panels, are not yet assigned at that point.
     */
    val inventory: InventoryDialog = InventoryDialog(this)
    val tradeDialog = TradeDialog(this)
    val repaTradeDialog = RepaTradeDialog(this)
    val personalStashDialog = PersonalStashDialog(this)
    val worldStashDialog = StashDialog(this)
    val postalDialog = PostalDialog(this)
    val exchangeDialog = ExchangeDialog(this)
    val synthesisDialog = SynthesisDialog(this)
    val chargeDialog = ChargeDialog(this)
    val chargeStubDialog = ChargeStubDialog(this)
    val synthesisStubDialog = SynthesisStubDialog(this)
    val synthesisChoiceDialog = SynthesisChoiceDialog(
        onSelectWithNumbers = { synthesisDialog.openAndPreselectFromChoice(true) },
        onSelectFixedProbability = { synthesisDialog.openAndPreselectFromChoice(false) },
        onCancel = { synthesisDialog.closeChoiceDialog() }
    )
    val exchangeRequestDialog = ExchangeRequestDialog(this)
    val squadInviteDialog = SquadInviteDialog(this)
    val squadLeaveConfirmDialog = ConfirmDialog(this)
    val squadPanel = SquadPanel(this)
    val playerInfoDialog = PlayerInfoDialog(this)
    val skillsDialog = SkillsDialog(this)
    val pdaDialog = PdaDialog(this)
    val mzaDialog = MzaDialog(this)
    val npcDialog = NpcDialog(this)
    val newItemMessage: NewItemMessage = NewItemMessage(this)
    /**
     * Built on first access, so skin must already be set. Each overlay makes its own BlessingLayer
     * on allgroup.
     */
    private val deathOverlay: Table by lazy { BlessingLayer(allgroup).createDeathOverlay(skin) }
    private val blessingOverlay: Table by lazy { BlessingLayer(allgroup).createBlessingOverlay(skin) }

    var touchpad: Touchpad? = null

    val chat = Chat(this)
    private val chatHistory = ArrayList<ChatHistoryMessage>()

    /**
     * Returns a copy, so callers cannot change the stored history.
     */
    fun getChatHistory(): List<ChatHistoryMessage> = chatHistory.toList()

    private val gameTimeLabel: Label
    private var lastDayNightText: String? = null
    /** Текущее состояние день/ночь: без мигания на пороге (гистерезис). */
    private var hudDayNightIsNight: Boolean? = null

    /**
     * Picks the label text from nightAlpha with hysteresis. Night is entered above 0.58 and left
     * below 0.42, so a value hovering near 0.5 does not make the label flicker. For example, alpha
     * 0.45 keeps "Ночь" if it was already night, but keeps "День" if it was day. On the first call
     * there is no previous state, so 0.5 is the threshold.
     */
    private fun updateGameTimeLabel() {
        val nightAlpha = gameState.weatherState.nightAlpha

        val isNightNow = when (hudDayNightIsNight) {
            null -> nightAlpha >= 0.5f
            true -> !(nightAlpha < 0.42f) // остаемся в "ночи", пока alpha не станет явно < 0.42
            false -> (nightAlpha > 0.58f) // остаемся в "дне", пока alpha не станет явно > 0.58
        }
        hudDayNightIsNight = isNightNow

        val text = if (isNightNow) "Ночь" else "День"
        // setText runs only when the text changes, not on every frame.
        if (text != lastDayNightText) {
            lastDayNightText = text
            gameTimeLabel.setText(text)
        }
    }
    val fastUseParentTable: Table

    /**
     * Shows and blinks the MZA icon when the hero carries an MZA device, in inventory or equipped.
     * mzaTargetSignalId is cleared whenever the icon is hidden, so it is set only while the icon
     * is visible.
     */
    private fun updateMzaHud(delta: Float) {
        val hero = gameState.hero ?: run {
            mzaIcon.isVisible = false
            mzaTargetSignalId = null
            return
        }
        val hasMza = (hero.inventory.items.any {
            it.template.typeItem == "device_mza" || it.template.typeItem == "device_mza_1" || it.template.typeItem == "device_mza_donat"
        } ||
            hero.inventory.equip.any {
                it.template.typeItem == "device_mza" || it.template.typeItem == "device_mza_1" || it.template.typeItem == "device_mza_donat"
            })
        if (!hasMza) {
            mzaIcon.isVisible = false
            mzaTargetSignalId = null
            return
        }
        // Позиция игрока в мировых координатах.
        val heroWorld = gameState.remoteObjectProcessor.getObject(hero.playerId) as? com.belvofen.pzocore.mapobjects.units.Player ?: run {
            mzaIcon.isVisible = false
            mzaTargetSignalId = null
            return
        }
        var nearestId: Int? = null
        var nearestDist2 = Float.MAX_VALUE
        for ((id, obj) in gameState.remoteObjectProcessor.activeRemoteControllers) {
            val sig = obj as? com.belvofen.pzocore.mapobjects.ArtifactSignal ?: continue
            // Пропускаем артефакты других игроков.
            if (sig.ownerPlayerId != null && sig.ownerPlayerId != hero.playerId) continue
            val dx = heroWorld.x - sig.x
            val dy = heroWorld.y - sig.y
            // Squared distance avoids a square root. The 65 range is therefore compared against 65
            // * 65 = 4225.
            val d2 = dx * dx + dy * dy
            if (d2 < nearestDist2) {
                nearestDist2 = d2
                nearestId = id
            }
        }
        // Обучение на карте map-battle-3: пока квест `tutorialQuestArtId` есть у героя, иконка MZA
        // мигает при наличии сигнала даже без попадания в его зону.
        val tutorialArtActive = isTutorialMap && hero.quests.contains(tutorialQuestArtId)
        // Иконка показывается, когда хероя юнит попадает в зону таргета сигнала артефакта.
        val inSignalRange = 65f
        val inInSignal = nearestId != null && nearestDist2 <= inSignalRange * inSignalRange
        // On the tutorial map with the quest active, any nearest signal shows the icon, however
        // far away it is.
        if (!(nearestId != null && (inInSignal || tutorialArtActive))) {
            mzaIcon.isVisible = false
            mzaTargetSignalId = null
        } else {
            mzaTargetSignalId = nearestId
            mzaIcon.isVisible = true
            // Blinking swaps the texture every 0.25 s, so one full green-and-back cycle lasts 0.5
            // s.
            mzaBlinkT += delta
            if (mzaBlinkT >= 0.25f) {
                mzaBlinkT = 0f
                mzaBlinkOn = !mzaBlinkOn
                mzaIcon.drawable = TextureRegionDrawable(TextureRegion(if (mzaBlinkOn) mzaTexGreen else mzaTex))
            }
        }
    }
    val rightDownButtons: RightDownPanel = RightDownPanel(this)
    val rightTopButtons: RightTopPanel = RightTopPanel(this)
    val downPanel: DownLeftPanel = DownLeftPanel(this)
}
