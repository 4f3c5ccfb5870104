package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.FitViewport
import com.badlogic.gdx.utils.viewport.Viewport
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.SpawnerLootBox
import com.belvofen.pzocore.mapobjects.units.Player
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
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi

class Hud(val gameState: GameState) {

    /**
     * FitViewport keeps the 1280x720 virtual size and letterboxes the rest, so every HUD
     * coordinate in this class is in that space.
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
    private val squadLeaveConfirmDialog = ConfirmDialog(this, "Покинуть отряд?")
    private val squadKickConfirmDialog = ConfirmDialog(this, "Исключить участника из отряда?")
    private val playerInfoDialog = PlayerInfoDialog(this)
    private val skillsDialog = SkillsDialog(this)
    private val pdaDialog = PdaDialog(this)
    private val mzaDialog = MzaDialog(this)
    private val npcDialog = NpcDialog(this)

    private var deathCountdownLabel: Label? = null
    private var deathCountdownRing: Actor? = null
    private var deathTitleLabel: Label? = null
    private var deathRespawnBtn: TextButton? = null
    private var deathWaitHelpBtn: TextButton? = null

    private var touchpad: Touchpad? = null

    // Состояние каста открытия тайника/короба и его виджет с полосой прогресса.
    private var stashCastActive = false
    private var stashCastAcc = 0f
    private var stashCastTargetId = 0
    private val stashCastBar: ProgressBar
    private val stashCastLabel: Label
    private val stashCastWidget: Group

    /**
     * False when there is no hero, the hero is aiming, or the player is in any state other than
     * IDLE or Sitting. Aiming is read from gameState.hero, while the state comes from the passed
     * Player.
     */
    private fun canContinueStashCast(heroPlayer: Player): Boolean {
        val hero = gameState.hero ?: return false
        if (hero.isAiming) return false
        return when (heroPlayer.currentState) {
            is Player.State.IDLE -> true
            is Player.State.Sitting -> true
            else -> false
        }
    }

    /**
     * Returns to the idle state that startStashOpenCast accepts; a target id of 0 means no target.
     */
    private fun cancelStashOpenCast() {
        stashCastActive = false
        stashCastAcc = 0f
        stashCastTargetId = 0
        stashCastBar.value = 0f
        stashCastWidget.isVisible = false
    }

    private fun startStashOpenCast(stashId: Int) {
        // While a cast runs, further starts are ignored: the current target and progress are kept
        // and the new stash id is dropped.
        if (stashCastActive) return
        val obj = gameState.remoteObjectProcessor.getObject(stashId)
        stashCastActive = true
        stashCastAcc = 0f
        stashCastTargetId = stashId
        // A null or non-SpawnerLootBox object gets the stash text.
        stashCastLabel.setText(if (obj is SpawnerLootBox) "ОТКРЫВАЮ КОРОБ" else "ОТКРЫВАЮ ТАЙНИК")
        // The position is in the 1280x720 virtual space of the viewport.
        stashCastWidget.setPosition(480f, 112f)
        stashCastBar.value = 0f
        stashCastWidget.isVisible = true
        // Group.addActor first removes the widget from its current parent, so repeated starts
        // never duplicate it, and it is drawn last, above the other HUD actors.
        uiRoot.addActor(stashCastWidget)
    }

    fun draw() {
        viewport.apply(true)
        stage.draw()
    }

    fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
    }

    fun resize(width: Int, height: Int) {
        viewport.update(width, height, true)
        viewport.apply(true)

        uiRoot.setPosition(0f, 0f)
        uiRoot.setScale(1f)

        // Places the minimap 20 units from the left and top edges: a frame size of 200 gives y =
        // 720 - 220 = 500. It is hidden again on every resize.
        miniMapGroup.setPosition(20f, 720f - (miniMapFrameSize + 20f))
        miniMapGroup.isVisible = false

        playerHudLeftTop.relayout()

        // Масштабируем панели через scaleX/Y, не увеличивая их больше 1.
        val topS = MobileUi.topRightHudScale()
        // Scale is capped at 1: 0.8 stays 0.8, while 1.3 becomes 1.
        if (topS < 1f) rightTopButtons.setScale(topS) else rightTopButtons.setScale(1f)

        val slotS = MobileUi.fastSlotsScale()
        if (slotS < 1f) fastUseGroup.setScale(slotS) else fastUseGroup.setScale(1f)

        val mapS = MobileUi.minimapScale()
        if (mapS < 1f) miniMapGroup.setScale(mapS) else miniMapGroup.setScale(1f)

        // Джойстик масштабируем через bounds, а не через scale.
        val joyS = MobileUi.rightHudScale()
        // This scale is not capped, so the joystick can grow: joyS 1.5 gives a 360x360 pad at (36,
        // 36).
        touchpad?.setBounds(24f * joyS, 24f * joyS, 240f * joyS, 240f * joyS)
    }

    private fun closeAllBlockingDialogsWhenDead() {
        // The cast is reset first so no open-cast progress survives under the death overlay.
        cancelStashOpenCast()
        // onOffChat is called only while onWriting is set, so the chat input ends up closed, never
        // opened.
        if (chat.onWriting) chat.onOffChat()
        getBlessingOverlay().isVisible = false
        tutorialDialog?.takeIf { it.stage != null }?.hide()
        // Only dialogs still attached to a stage are hidden, so dialogs that were never shown are
        // left alone.
        listOf(
            inventory,
            tradeDialog,
            repaTradeDialog,
            personalStashDialog,
            worldStashDialog,
            postalDialog,
            exchangeDialog,
            synthesisDialog,
            chargeDialog,
            chargeStubDialog,
            synthesisStubDialog,
            synthesisChoiceDialog,
            workbenchModifyDialog,
            exchangeRequestDialog,
            squadInviteDialog,
            squadLeaveConfirmDialog,
            squadKickConfirmDialog,
            playerInfoDialog,
            skillsDialog,
            pdaDialog,
            mzaDialog,
            npcDialog,
        ).forEach { if (it.stage != null) it.hide() }
        // The admin panel is closed by its visibility flag rather than by stage membership, and it
        // is kept out of the list above.
        if (adminPanelDialog.isVisible) adminPanelDialog.hide()
    }

    /**
     * False when there is no hero or its object is missing or not a Player. A life of 0 or below
     * counts as dead even if the state is not yet Dead.
     */
    private fun isHeroDeadClient(): Boolean {
        val hero = gameState.hero ?: return false
        val p = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: return false
        return p.currentState is Player.State.Dead || p.life.life <= 0f
    }

    /**
     * Built hidden, with a fill-parent root whose 72% black background dims everything behind the
     * window.
     */
    private fun buildDeathOverlay(): Table {
        val root = Table()
        root.isFillParent = true
        root.background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0.72f))
        root.isVisible = false

        val win = Table(skin)
        win.background = DrawUtils.generateDrawableColor(Color(0.12f, 0.10f, 0.09f, 0.98f))
        win.pad(18f, 24f, 14f, 24f)
        win.defaults().pad(6f)

        val title = Label("Персонаж погиб", skin)
        title.setFontScale(1.35f)
        title.color = Color(1f, 0.85f, 0.85f, 1f)
        win.add(title).row()

        deathTitleLabel = Label("Ожидание возрождения", skin)
        deathTitleLabel!!.color = Color(0.9f, 0.85f, 0.8f, 1f)
        deathTitleLabel!!.setWrap(true)
        deathTitleLabel!!.setAlignment(Align.center)
        win.add(deathTitleLabel).width(320f).center().row()

        deathCountdownLabel = Label("10", skin)
        deathCountdownLabel!!.color = Color(1f, 0.95f, 0.82f, 1f)
        deathCountdownLabel!!.setFontScale(1f)
        deathCountdownLabel!!.setAlignment(Align.center)

        val ring = DeathCountdownRingActor(78f)
        ring.setSize(78f, 78f)
        deathCountdownRing = ring
        val ringStack = Stack()
        ringStack.add(ring)

        // Чтобы текст был строго по центру кольца, кладём метку внутрь Table по центру.
        val labelWrap = Table(skin)
        labelWrap.add(deathCountdownLabel).center()
        ringStack.add(labelWrap)

        win.add(ringStack).size(86f, 86f).center().padTop(6f).padBottom(10f).row()

        val btnRow = Table(skin)
        btnRow.defaults().pad(4f)
        deathRespawnBtn = TextButton("На респ", skin).apply {
            isVisible = false
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Clicks do nothing when there is no hero.
                    val h = gameState.hero ?: return
                    h.deadRespawnNow(RespawnNowCallback(this@Hud))
                }
            })
        }
        deathWaitHelpBtn = TextButton("Ждать помощи", skin).apply {
            isVisible = false
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    val h = gameState.hero ?: return
                    h.deadWaitHelp(WaitHelpCallback(this@Hud))
                }
            })
        }
        btnRow.add(deathRespawnBtn).width(140f).height(42f)
        btnRow.add(deathWaitHelpBtn).width(170f).height(42f)

        // This empty row grows vertically and pushes the button row to the bottom of the window.
        win.add(Table()).growY().row()
        win.add(btnRow).center().padTop(6f).padBottom(2f).row()

        root.add(win).expand().center()
        return root
    }
}
