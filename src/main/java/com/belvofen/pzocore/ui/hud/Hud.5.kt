/*
 * Builds the in-game HUD: a scene2d Stage on a FitViewport sized to the window, plus the dialogs,
 * panels and indicators that read and change the shared GameState. Most fields are client-side
 * state for tutorial hints, shooting and reload, the death overlay, blessing rounds, level
 * rewards, the stash cast bar and network send timers. Kotlin runs property initializers and the
 * init block in declaration order, so the late-assigned vals in init can use the stage, inventory
 * and fast-use table created above them. DeathCountdownRingActor draws the countdown ring by
 * pausing the stage batch and drawing lines with a short-lived ShapeRenderer.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.viewport.FitViewport
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.dialogs.ChargeDialog
import com.belvofen.pzocore.ui.dialogs.NpcDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisDialog
import com.belvofen.pzocore.ui.dialogs.exchange.ExchangeDialog
import com.belvofen.pzocore.ui.dialogs.exchange.ExchangeRequestDialog
import com.belvofen.pzocore.ui.dialogs.inventory.InventoryDialog
import com.belvofen.pzocore.ui.dialogs.postal.PostalDialog
import com.belvofen.pzocore.ui.dialogs.squad.SquadInviteDialog
import com.belvofen.pzocore.ui.dialogs.trade.TradeDialog
import com.belvofen.pzocore.ui.squad.SquadPanel
import ktx.scene2d.Scene2DSkin

class Hud(
    private val gameState: GameState,
) {

    /**
     * Both are nullable so that having no value stays distinct from target id 0 or angle 0.
     */
    private var softAimLockedTargetId: Int? = null
    private var lastShootPadAimRad: Float? = null

    private val shortMessage: ShortMessage
    /**
     * The world size is fixed to the window size at construction, and FitViewport keeps that
     * aspect ratio when scaled, adding bars at the sides where needed.
     */
    private val stage = Stage(FitViewport(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat()))

    // --- HUD root components ---
    // Левый верхний блок HUD
    private val playerHudLeftTop = PlayerHudLeftTop(stage, gameState)

    /**
     * The title is set in apply, right after construction and before the dialog is used anywhere
     * else.
     */
    private val inventory = InventoryDialog(gameState, null).apply {
        setTitle("Вы")
    }
    private val tradeDialog = TradeDialog(gameState)
    private val postalDialog = PostalDialog(gameState)
    private val exchangeDialog = ExchangeDialog(gameState)

    // Окно синтеза фарма
    private val synthesisDialog = SynthesisDialog(gameState, stage)

    // Окно заряда МЗА
    private val chargeDialog = ChargeDialog(gameState)
    private val exchangeRequestDialog = ExchangeRequestDialog(gameState)
    private val squadInviteDialog = SquadInviteDialog(gameState)
    private val squadPanel = SquadPanel(gameState)

    // Простейший обучающий режим (клиентская сторона)
    private var tutorialStep: Int = 0 // 0 = движение, 1 = инвентарь
    private var tutorialMoveAcc: Float = 0f
    private var tutorialStarted: Boolean = false
    // Отслеживание активных квестов, выданных NPC в обучающем режиме,
    // чтобы показывать подсказки только при появлении нового квеста.
    private val tutorialQuestZombieId = 10_001
    private val tutorialQuestItemsId = 10_002
    private val tutorialQuestArtId = 10_003
    private var tutorialQuestWasActive: Boolean = false
    private var tutorialShootHintShown: Boolean = false
    private var tutorialItemsHintShown: Boolean = false
    private var tutorialArtHintShown: Boolean = false
    private val tutorialShootText =
        "Дивергенты могут выходить на поверхность. Они падают с дивана или высаживаются багом/тарой в редких случаях. Обычно дивергенты сидят в\nПодвале/канализации/подземке/лаборатории.\nПри выходе Бегунов/Паразита/Реаперов появляются радиоактивные зоны, из них лезут обычные зомби покрупнее.\nОбычный зомби 20 жиз, Жирных 100 жиз.\nФарм с бутылками рассчитан на Обычных зомби.\nВыбирайте цель прицеливанием, как сможете наносить урон - шоквнаёт.\n"

    // Окно для взаимодействия с мирными жителями(НПС)
    private val npcDialog: NpcDialog

    // Окно для новых предметов, прокачки
    private val newItemMessage: NewItemMessage

    // Death overlay state (for countdown UI)
    private var deathCountdownLabel: Label? = null
    private var deathCountdownRing: Actor? = null
    private var deathTitleLabel: Label? = null
    private var deathRespawnBtn: TextButton? = null
    private var deathWaitHelpBtn: TextButton? = null
    private var deathWaitHelpStartedAtMs: Long = 0L
    private var deathChoiceLocked: Boolean = false
    private var deathStartedAtMs: Long = 0L
    private var deadLastFrame: Boolean = false

    // Благословения: активный раунд для текущей смерти (для повторного входа в оверлей)
    private var blessingRoundIdActive: Int = 0

    // Уровни наград и уже объявленные награды
    private val levelRewardReq = intArrayOf(5,10,15,20,30,50,70,100)
    private val levelRewardAnnounced = HashSet<Int>()

    private var wasKeyboardMoving = false
    private var shootHeld = false
    private var pcShootHeld = false
    private var shootHoldAcc = 0f
    // Требуем короткой удержки на ход/геймпад, чтобы исключить ложные автоповторы
    private var shootHoldDuration = 0f
    private var shootJoyDisplaceAcc = 0f
    private val MIN_HOLD_FOR_AUTO_FIRE = 0.1f // ~100 мс
    private var reloadRequestedForEmptyMag = false
    private var reloadStateEnterMs: Long = 0L
    private var resumeFireAfterReload = false
    private var wasReloadingLastFrame: Boolean = false
    private var moveSuppressedByShoot: Boolean = false
    private var moveSuppressedByAim: Boolean = false
    private var lastSafeZoneShootHintMs: Long = 0L

    /**
     * It is hidden at start. It is placed 290 px from the right edge and 250 px from the top, and
     * with a size of 280 x 240 this leaves a 10 px margin on both sides.
     */
    private val miniMapGroup = object : Group() {}.apply {
        isVisible=false
        setPosition(Gdx.graphics.width.toFloat() - 290f, Gdx.graphics.height.toFloat() - 250f)
        setSize(280f, 240f)
    }

    // --- Bottom ammo indicator ---
    private val ammoIconBottom = Image()
    private val ammoLabelBottom = Label("0/0", Scene2DSkin.defaultSkin).apply { setFontScale(0.7f) }
    /**
     * The icon cell is 28 px with a 6 px gap before the count label. The whole row stays hidden
     * until made visible.
     */
    private val ammoGroupBottom = Table().apply {
        add(ammoIconBottom).size(28f).padRight(6f)
        add(ammoLabelBottom)
        setVisible(false)
    }

    // --- Контейнер быстрых слотов ---
    private val fastUseParentTable = Table().apply {
        align(Align.center)
        defaults().pad(4f).size(48f)
    }

    private val rightDownButtons: RightDownPanel
    private val rightTopButtons: RightTopPanel =
        RightTopPanel(
            gameState = gameState,
            onCustomization = ::showCustomizationDialog,
            onPets = ::showPetsDialog,
            onAdmin = ::showAdminDialog,
            onBlessings = ::showBlessingDialog,
            onLevelRewards = ::showLevelRewardsDialog,
            onOpenStats = ::showCharacterStatsDialog,
            onOpenProgression = ::showProgressionDialog,
            onOpenNews = ::showNewsDialog,
            onOpenCredits = ::showCreditsDialog,
        )

    private var netSendAcc = 0f
    private var idleSendAcc = 0f

    private var stashCastActive: Boolean = false
    private var stashCastAcc: Float = 0f
    private var stashCastTargetId: Int = 0
    private val stashCastDuration: Float = 2.0f
    /**
     * The bar runs from 0 to 1 in steps of 0.01 and is hidden with value 0 until a cast shows it.
     */
    private val stashCastBar = ProgressBar(0f, 1f, 0.01f, false, Scene2DSkin.defaultSkin).apply {
        isVisible = false
        value = 0f
    }
    /**
     * npcDialog, newItemMessage, rightDownButtons and shortMessage are vals with no initializer,
     * so each must be assigned exactly once here before use.
     */
    init {
        npcDialog = NpcDialog(gameState, stage)
        newItemMessage = NewItemMessage()

        // With no background drawable, the table draws nothing behind the slot buttons.
        fastUseParentTable.background = null

        rightDownButtons =
            RightDownPanel(
                inventory = inventory,
                fastUsePanel = fastUseParentTable,
            )

        // The action button starts in the None state.
        rightDownButtons.actionButtonState = RightDownPanel.ActionButtonState.None

        shortMessage = ShortMessage()
        shortMessage.height = 35f
        shortMessage.pack()
    }

    /**
     * Draws a faint full circle as a track, then a red arc over it whose length follows the
     * progress value.
     */
    class DeathCountdownRingActor : com.badlogic.gdx.scenes.scene2d.Actor() {
        private var progress01: Float = 1f
        /**
         * Values are clamped, so 1.4 becomes 1 and -0.2 becomes 0.
         */
        fun setProgress01(value: Float) {
            progress01 = value.coerceIn(0f, 1f)
        }

        override fun draw(batch: com.badlogic.gdx.graphics.g2d.Batch, parentAlpha: Float) {
            val w = width
            val h = height
            // Returning before batch.end leaves the batch running, so an actor 2 px or smaller on
            // a side draws nothing and leaves the stage batch unchanged.
            if (w <= 2f || h <= 2f) return
            // A SpriteBatch and a ShapeRenderer cannot draw at the same time, so the batch is
            // ended here and begun again at the end of the method.
            batch.end()
            val camera = com.badlogic.gdx.graphics.OrthographicCamera().apply {
                setToOrtho(false, w, h)
                position.set(w / 2f, h / 2f, 0f)
                update()
            }
            // Copying the batch projection and transform makes the lines land in the same stage
            // coordinates as the actor's x and y.
            val shapes = com.badlogic.gdx.graphics.glutils.ShapeRenderer().apply {
                projectionMatrix = batch.projectionMatrix
                transformMatrix = batch.transformMatrix
            }
            shapes.begin(com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType.Line)
            val cx = x + w / 2f
            val cy = y + h / 2f
            // The radius is 10% of the smaller side, so a 200 x 100 actor gets a radius of 10.
            val r = minOf(w, h) * 0.1f
            val seg = 360
            // Progress becomes the sweep in degrees, so 0.5 gives 180.
            val step = 360f * progress01
            shapes.color = com.badlogic.gdx.graphics.Color(0.9f, 0.9f, 0.9f, 0.35f)
            shapes.circle(cx, cy, r, seg)
            shapes.color = com.badlogic.gdx.graphics.Color(1f, 0.2f, 0.2f, 0.95f)
            var angle = 0f
            var prevX = cx
            // The start point is the bottom of the circle, which matches angle -90°, where cos is
            // 0 and sin is -1.
            var prevY = cy - r
            // The loop moves in 5° steps, and the first pass draws a zero-length segment from the
            // start point. For a step of 180 it runs for angles 0 through 175, which is 36 passes.
            while (angle < step) {
                val ang = Math.toRadians((-90f + angle).toDouble())
                val nx = cx + kotlin.math.cos(ang).toFloat() * r
                val ny = cy + kotlin.math.sin(ang).toFloat() * r
                shapes.line(prevX, prevY, nx, ny)
                prevX = nx
                prevY = ny
                angle += 5f
            }
            shapes.end()
            // The renderer is created and disposed on every draw, so its GL resources are freed
            // before the batch starts again.
            shapes.dispose()
            batch.begin()
        }
    }
}
