/*
 * Builds the game's heads-up display: a scene2d Stage on a ScreenViewport with a root group, plus
 * every dialog, panel, overlay and chat widget the screen shows. Most components receive the Hud
 * itself, so they reach shared objects through it. Kotlin runs property initializers top to
 * bottom, so a component built here sees only the properties declared above it as set. The skin is
 * assigned after construction and must be set before the lazy death and blessing overlays are
 * first read.
 */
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

class Hud(
    val gameState: GameState
) {
    /**
     * The Stage keeps the viewport instance it was given at construction, so assigning a new value
     * here later does not change the stage's viewport.
     */
    var viewport: Viewport = ScreenViewport()
    val shortMessage = ShortMessage(null)
    val stage: Stage = Stage(viewport)
    val allgroup = Group()

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException. That includes
     * the first access to deathOverlay or blessingOverlay.
     */
    lateinit var skin: Skin

    private var mzaTargetSignalId: Int? = null

    /**
     * Textures are GPU resources, so creating a Hud needs a live libGDX GL context on the render
     * thread.
     */
    private val mzaTex = Texture("items/device_mza.png")
    private val mzaTexGreen = Texture("items/device_mza_green.png")
    /**
     * The icon starts with the plain texture; mzaTexGreen is loaded alongside it but is not
     * attached here.
     */
    private val mzaIcon = Image(TextureRegionDrawable(TextureRegion(mzaTex)))

    /**
     * Blink timer and phase for the MZA icon; they persist between frames.
     */
    private var mzaBlinkT = 0f
    private var mzaBlinkOn = false

    private var tutorialDialog: MessageDialog? = null

    private val tutorialQuestArtId: Int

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
    /**
     * This dialog gets callbacks instead of the Hud. Both choices reopen synthesisDialog, and the
     * boolean tells it which mode was picked: true for the numbers option, false for fixed
     * probability. Cancel hands control back to synthesisDialog.
     */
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
     * Each overlay builds its own BlessingLayer over allgroup on first access, not when the Hud is
     * constructed.
     */
    private val deathOverlay: Table by lazy { BlessingLayer(allgroup).createDeathOverlay(skin) }
    private val blessingOverlay: Table by lazy { BlessingLayer(allgroup).createBlessingOverlay(skin) }

    var touchpad: Touchpad? = null

    val chat = Chat(this)
    private val chatHistory = ArrayList<ChatHistoryMessage>()

    private val gameTimeLabel: Label
    private var lastDayNightText: String? = null
    /** Текущее состояние день/ночь: без мигания на пороге (гистерезис). */
    private var hudDayNightIsNight: Boolean? = null

    /**
     * Public container that other HUD code fills with fast-use widgets.
     */
    val fastUseParentTable: Table = Table()

    /**
     * These panels are created last, so all dialogs and chat are already initialized when they are
     * constructed.
     */
    val rightDownButtons: RightDownPanel = RightDownPanel(this)
    val rightTopButtons: RightTopPanel = RightTopPanel(this)
    val downPanel: DownLeftPanel = DownLeftPanel(this)
}
