/*
 * Holds the state of an in-game heads-up display built on libGDX scene2d. It has a fixed 1280×720
 * virtual viewport, a stage with a root group, and persistent panels such as chat, minimap,
 * fast-use slots, the top-right buttons and the top-left player block. Every dialog is built once
 * as a field and is handed this Hud. Death-screen widgets and the touchpad are nullable fields
 * that start as null. A separate set of fields tracks the cast for opening a stash together with
 * its progress widget.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.Viewport
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.Chat
import com.belvofen.pzocore.ui.dialogs.AdminPanelDialog
import com.belvofen.pzocore.ui.dialogs.ChargeDialog
import com.belvofen.pzocore.ui.dialogs.ChargeStubDialog
import com.belvofen.pzocore.ui.dialogs.MzaDialog
import com.belvofen.pzocore.ui.dialogs.NpcDialog
import com.belvofen.pzocore.ui.dialogs.PlayerInfoDialog
import com.belvofen.pzocore.ui.dialogs.SkillsDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisChoiceDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisStubDialog
import com.belvofen.pzocore.ui.dialogs.WeaponModifyDialogSimple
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

class Hud(val gameState: GameState) {

    /**
     * FitViewport scales the 1280×720 virtual area by one uniform factor and letterboxes the rest.
     * On a 2400×1080 screen the factor is 1080/720 = 1.5, giving a 1920-pixel-wide area with
     * 240-pixel bars on each side.
     */
    private var viewport: Viewport = FitViewport(1280f, 720f)
    private val stage: Stage

    private val uiRoot: Group

    private var skin: Skin
    private var tutorialDialog: MessageDialog? = null
    private val chat: Chat
    private val miniMapGroup: Group
    private val miniMapFrameSize: Float

    private val fastUseGroup: Group
    private val rightTopButtons: RightTopPanel

    private val playerHudLeftTop: PlayerHudLeftTop

    /**
     * Each dialog is one long-lived instance per Hud, created in declaration order and given this
     * Hud, rather than a new instance built for each use.
     */
    private val inventory = InventoryDialog(this)
    private val tradeDialog = TradeDialog(this)
    private val repaTradeDialog = RepaTradeDialog(this)
    private val personalStashDialog = PersonalStashDialog(this)
    private val worldStashDialog = StashDialog(this)
    private val postalDialog = PostalDialog(this)
    private val exchangeDialog = ExchangeDialog(this)
    private val synthesisDialog = SynthesisDialog(this)
    private val chargeDialog = ChargeDialog(this)
    private val chargeStubDialog = ChargeStubDialog(this)
    private val synthesisStubDialog = SynthesisStubDialog(this)
    private val synthesisChoiceDialog = SynthesisChoiceDialog(this)
    private val workbenchModifyDialog = WeaponModifyDialogSimple(this)
    private val adminPanelDialog = AdminPanelDialog(this)
    private val exchangeRequestDialog = ExchangeRequestDialog(this)
    private val squadInviteDialog = SquadInviteDialog(this)
    /**
     * Leave and kick use two separate ConfirmDialog instances, so each keeps its own fixed prompt
     * text: leaving the squad here, and removing a member on the next line.
     */
    private val squadLeaveConfirmDialog = ConfirmDialog(this, "Покинуть отряд?")
    private val squadKickConfirmDialog = ConfirmDialog(this, "Исключить участника из отряда?")
    private val playerInfoDialog = PlayerInfoDialog(this)
    private val skillsDialog = SkillsDialog(this)
    private val pdaDialog = PdaDialog(this)
    private val mzaDialog = MzaDialog(this)
    private val npcDialog = NpcDialog(this)

    /**
     * The death-screen widgets are nullable and start as null, so any code that touches them has
     * to handle the case where they are absent.
     */
    private var deathCountdownLabel: Label? = null
    private var deathCountdownRing: Actor? = null
    private var deathTitleLabel: Label? = null
    private var deathRespawnBtn: TextButton? = null
    private var deathWaitHelpBtn: TextButton? = null

    private var touchpad: Touchpad? = null

    // Состояние каста открытия тайника/короба и его виджет с полосой прогресса.
    private var stashCastActive = false
    /**
     * This is the progress built up so far in the current stash-opening cast, starting at 0. It is
     * paired with the stashCastActive flag above.
     */
    private var stashCastAcc = 0f
    /**
     * This is the id of the stash the cast is aimed at. It stays 0 until a target is assigned.
     */
    private var stashCastTargetId = 0
    /**
     * The bar, label and group are read-only references, so the same widget objects are reused for
     * every cast.
     */
    private val stashCastBar: ProgressBar
    private val stashCastLabel: Label
    private val stashCastWidget: Group
}
