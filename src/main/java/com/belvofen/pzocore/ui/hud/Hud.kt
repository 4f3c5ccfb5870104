/*
 * Builds and runs the in-game HUD: a scene2d Stage on a 1280×720 virtual viewport whose root group
 * holds the player bars, minimap, button panels, touchpad, fast slots, chat, quest tracker, squad
 * panel and full-screen death and blessing overlays, plus every game dialog. The init block
 * creates all of these, wires panel and dialog callbacks into Hero calls and network messages, and
 * makes the stage the input processor. Each frame the owner calls act(delta) and then draw(): act
 * reads GameState and the hero's Player object, runs the shoot-hold, aim and reload state machine,
 * and drives the tutorial, popups and death countdown. It then acts the stage, updates buttons and
 * the minimap, and feeds WASD or touchpad movement to the hero. Flags such as shootHeld,
 * pcShootHeld, reloadRequestedForEmptyMag and netSendAcc are shared by act, the button callbacks,
 * handlePcShootInput and the movement helpers, so their resets must stay together, and resize must
 * be called whenever the window size changes.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.Scaling
import com.badlogic.gdx.utils.viewport.Viewport
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.SpawnerLootBox
import com.belvofen.pzocore.mapobjects.StashBox
import com.belvofen.pzocore.mapobjects.anomalies.Radiation
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.quests.QuestProgressLines
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.Chat
import com.belvofen.pzocore.ui.RelativeTouchpad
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
import com.belvofen.pzocore.ui.drawers.LevelBadgeDrawer
import com.belvofen.pzocore.ui.squad.SquadPanel
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileTextInputFix
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.NicknameColors
import com.belvofen.pzocore.utils.PlayerLevel
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.exchange.DismissExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.NewExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeRequestBin
import com.belvofen.pzoprotocol.rewards.BlessingPickResponseBin
import com.belvofen.pzoprotocol.rewards.LevelRewardClaimResponseBin
import com.belvofen.pzoprotocol.squad.SquadInviteRequestBin
import com.belvofen.pzoprotocol.stash.OpenStashRequestBin
import com.belvofen.pzoprotocol.stash.OpenWorldStashRequestBin
import kotlin.jvm.internal.Ref
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Owns every HUD actor and dialog for one game session; creating it replaces
 * Gdx.input.inputProcessor with its stage, and act must find gameState.hero non-null before
 * anything, including the stage, is updated.
 */
class Hud(skin: Skin, gameState: GameState) {

    /**
     * Виртуальные размеры UI. Все компоненты HUD строятся в этих координатах.
     */
    private companion object {
        /**
         * These two values match the literals passed to MobileUi.createUiViewport and uiRoot in
         * init and the 720 used for the minimap and the top-left bars; a layout change needs all
         * of them kept equal.
         */
        const val VIRTUAL_WIDTH = 1280f
        const val VIRTUAL_HEIGHT = 720f
        const val DETECT_RADIUS = 200f
        const val GEIGER_RADIATION_THRESHOLD = 5f
        const val GEIGER_VOLUME = 0.15f
        const val RADIOMETER_WARN_DIST_MAX = 30f
        const val RADIOMETER_VOLUME = 0.22f

        /**
         * Параметры мягкого аима.
         */
        private const val SOFT_AIM_PULL = 0.22f
        private const val SOFT_AIM_MAX_ANGLE_RAD = 0.92f
        private const val SOFT_AIM_MAX_LATERAL = 1280f
        /**
         * Both pads are in background-image pixels and get multiplied by the slot scale.
         * SLOT_PAD_PX_Y trims each fast-slot icon by 2 px on every side and also shifts fast-slot
         * and MZA icons 2 px down; MZA_PAD_PX_Y trims only the MZA icon, by 1 px per side.
         */
        private const val SLOT_PAD_PX_Y = 2f
        private const val MZA_PAD_PX_Y  = 1f

        /**
         * Evaluates to 1280 px. considerAimTarget drops any candidate whose perpendicular distance
         * from the aim ray is larger, and divides the lateral distance by this value to weight it,
         * so a target 128 px off the ray adds 0.1 × 0.25 = 0.025 to its score.
         */
        private const val AUTO_AIM_MAX_LATERAL_PX = 160f * 2.0f * 2.0f * 2.0f
        /**
         * About 52.7 degrees either side of the aim direction; considerAimTarget rejects targets
         * further off and divides angleDiff by this value, so a target 0.46 rad off gets angle
         * weight 0.5.
         */
        private const val AUTO_AIM_MAX_ANGLE_RAD = 0.92f

        // Integer hash used as per-pixel noise for the fog texture
        private fun hash(x: Int, y: Int): Int {
            // The multiplications and xor-shifts run in 32-bit Int arithmetic and wrap on
            // overflow, so the result is a fixed value per (x, y); the fog therefore has the same
            // grain on every run, unlike the random grime texture.
            var n = x * 374761393 + y * 668265263
            n = (n xor (n shr 13)) * 1274126177
            return n xor (n shr 16)
        }
        private fun clamp01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v
        /**
         * Channels are shifted without masking, so each must already lie in 0..255 or it spills
         * into the neighbouring byte; the fog layer passes constant colour bytes 14, 22, 14 and an
         * alpha from 0 to 255.
         */
        private fun argb(a: Int, r: Int, g: Int, b: Int): Int =
            (a shl 24) or (r shl 16) or (g shl 8) or b

        /**
         * The rectangle is half-open: a point exactly on the left or bottom edge is inside, one on
         * the right or top edge (rx + rw or ry + rh) is not.
         */
        private fun inside(px: Float, py: Float, rx: Float, ry: Float, rw: Float, rh: Float): Boolean =
            px >= rx && px < rx + rw && py >= ry && py < ry + rh

        // Wraps an angle into [-PI, PI]
        private fun normalizeAngle(value: Float): Float {
            // Subtracts or adds one full turn until the value fits, so 4.0 becomes 4.0 − 6.2832 =
            // −2.2832 and 7.0 becomes 0.7168; large inputs take one loop pass per turn.
            var angle = value
            while (angle > 3.1415927f) angle -= 6.2831855f
            while (angle < -3.1415927f) angle += 6.2831855f
            return angle
        }

        /**
         * Moves from 'from' toward 'to' along the shorter arc by fraction t; the sum is not
         * wrapped again. Example: from 3.0 to −3.0 with t 0.5 the difference −6.0 normalises to
         * 0.2832, so the result is 3.0 + 0.1416 = 3.1416.
         */
        private fun lerpAngle(from: Float, to: Float, t: Float): Float =
            from + normalizeAngle(to - from) * t
    }

    // UI
    private var skin: Skin
    val gameState: GameState

    /** Цель, захваченная мягким аимом. */
    private var softAimLockedTargetId: Int? = null
    /**
     * Last touch aim angle, written by updateAimDirection; act falls back to it when the shoot pad
     * is held but the pad's current angle is null, and clears it once aiming stops.
     */
    private var lastShootPadAimRad: Float? = null

    /**
     * Holds the anomaly warning and emission images; it is also handed to SkillsDialog and added
     * to uiRoot after the minimap and fast slots, so its children draw above them.
     */
    private val allgroup: Group
    val shortMessage: ShortMessage
    private val mzaTex: Texture
    private val mzaTexGreen: Texture
    /** Диалог подсказок обучения. */
    private var tutorialDialog: MessageDialog? = null

    /** Иконка МЗА; может мигать зелёным. */
    private val mzaIcon: Image
    /**
     * Blink timer and phase for the MZA icon; updateMzaHud flips the phase every 0.25 s while a
     * signal qualifies, and neither value is reset when the icon hides, so blinking resumes from
     * where it stopped.
     */
    private var mzaBlinkT = 0f
    private var mzaBlinkOn = false

    /** Цель сигнала МЗА; null — цели нет. */
    private var mzaTargetSignalId: Int? = null

    // окно/масштабирование
    private var viewport: Viewport
    /** Корень HUD размером 1280×720. */
    private val uiRoot: Group
    /**
     * The stage draws through the viewport from MobileUi, so stage coordinates are the 1280×720
     * virtual units whatever the screen size; resize updates that viewport.
     */
    val stage: Stage
    /**
     * One white pixel, stretched and tinted by the top-left block to draw every solid rectangle:
     * XP, HP, divider line and stamina.
     */
    private val white1x1Tex: Texture
    /**
     * Built once in init from random noise and drawn over the filled part of the HP bar, stretched
     * to its current width.
     */
    private val hpGrimeTex: Texture
    // компоненты
    private val playerHudLeftTop: PlayerHudLeftTop
    private val chat: Chat
    val inventory: InventoryDialog
    private val tradeDialog: TradeDialog
    private val repaTradeDialog: RepaTradeDialog
    val personalStashDialog: PersonalStashDialog
    val worldStashDialog: StashDialog
    private val postalDialog: PostalDialog
    private val exchangeDialog: ExchangeDialog
    // Верстак: рецепты 1 (синтез), 2 (зарядка), 3 (модификация оружия).
    private val synthesisDialog: SynthesisDialog
    private val chargeDialog: ChargeDialog
    private val chargeStubDialog: ChargeStubDialog
    private val synthesisStubDialog: SynthesisStubDialog
    private val synthesisChoiceDialog: SynthesisChoiceDialog
    private val workbenchModifyDialog: WeaponModifyDialogSimple
    private val adminPanelDialog: AdminPanelDialog
    private val exchangeRequestDialog: ExchangeRequestDialog
    private val squadInviteDialog: SquadInviteDialog
    private val squadLeaveConfirmDialog: ConfirmDialog
    private val squadKickConfirmDialog: ConfirmDialog
    // Квест-трекер.
    private val questTrackPanel: Table
    private val questTrackTitleLabel: Label
    private val questTrackBodyLabel: Label
    // Панель отряда.
    private val squadPanel: SquadPanel
    private val playerInfoDialog: PlayerInfoDialog
    private val skillsDialog: SkillsDialog
    val pdaDialog: PdaDialog
    /** Окно MZA для сигнала. */
    val mzaDialog: MzaDialog

    // ===== Тренировочный квест =====
    private var tutorialStep: Int = 0
    /**
     * tutorialStep runs 0 (walk for 2 s) → 1 (open the inventory) → 2 (talk to the guide) → 3; the
     * per-frame actor in init resets step, timer and tutorialStarted whenever the current map is
     * not the tutorial map.
     */
    private var tutorialMoveAcc: Float = 0f
    private var tutorialStarted: Boolean = false

    /**
     * Quest ids checked in act on the tutorial map: holding 100 triggers the shooting tip, 101 the
     * loot-box tip and 102 the MZA tip; updateMzaHud also lets the MZA icon blink at any distance
     * while 102 is held.
     */
    private val tutorialQuestZombieId = 100
    private val tutorialQuestItemsId = 101
    private val tutorialQuestArtId = 102

    /**
     * Previous-frame value of holding the zombie quest, so the shooting tip fires on the frame the
     * quest appears rather than on every frame it is held.
     */
    private var tutorialQuestWasActive: Boolean = false

    // Ожидание экипировки оружия после квеста.
    private var tutorialWaitGunEquipAfterQuest: Boolean = false
    private var tutorialGunIdAtQuestStart: Int? = null
    private var tutorialShootHintShown: Boolean = false
    private var tutorialItemsHintShown: Boolean = false
    private var tutorialArtHintShown: Boolean = false

    // Текст подсказки о стрельбе.
    private val tutorialShootText =
            "Чтобы стрелять, нужны патроны и оружие в слоте оружия.\n" +
            "Счётчик патронов — справа сверху, рядом с кнопками инвентаря и ПДА.\n\n" +
            "Цель в радиусе ствола подбирается сама — смотри красный маркер над целью.\n\n" +
            "На телефоне ходьба и стрельба — разные зоны: слева внизу джойстик движения, справа внизу зона «Огонь».\n" +
            "Коснись «Огня» и отклони стик в сторону цели; примерно через 0,3 секунды с отклонённым стиком начнутся выстрелы (полоска на кнопке покажет готовность). Отпусти зону — прицел и огонь выключатся.\n\n" +
            "На ПК удерживай ПКМ — прицел и стрельба по направлению курсора.\n\n" +
            "Полная справка: ПДА → Справка → раздел «Стрельба»."
    // NPC диалог
    private val npcDialog: NpcDialog
    /**
     * Also receives the experience, achievement, info, bounty and stash popups that act drains
     * from gameState.hudPopups, and is acted by act itself while it is off the stage.
     */
    internal val newItemMessage: NewItemMessage
    /**
     * Set once the per-frame actor has attached HudItemDiffListener to a hero; it stays true
     * afterwards, so a hero object replaced later does not get a listener from here.
     */
    private var newItemsHooked: Boolean = false

    // image
    private val priv: Image
    /**
     * privibros is the image actually shown; showMessageAboutVibros swaps its drawable between
     * priv's and privskill's, which serve only as drawable holders. Nothing in this class hides it
     * again.
     */
    private val privibros: Image
    private var privskill: Image
    private val imganom: Image


    // ===== Death overlay (экран смерти / возрождения) =====
    private val deathOverlay: Table by lazy { buildDeathOverlay() }
    /**
     * These death-overlay references are null until the lazy deathOverlay is first read; init
     * reads it when adding it to uiRoot, and buildDeathOverlay fills them then, so act's null-safe
     * calls only matter before that.
     */
    private var deathCountdownLabel: Label? = null
    private var deathCountdownRing: Actor? = null
    internal var deathTitleLabel: Label? = null
    private var deathRespawnBtn: TextButton? = null

    /** Время старта ожидания помощи (мс), либо 0 если не запущено. */
    internal var deathWaitHelpStartedAtMs: Long = 0
    private var deathWaitHelpBtn: TextButton? = null
    /** Запретили повторно трогать кнопки после выбора (одно действие за смерть). */
    internal var deathChoiceLocked: Boolean = false
    /** Время появления экрана смерти (мс). */
    private var deathStartedAtMs: Long = 0

    /** Время последнего запроса подсказки о возрождении (мс) и его цель. */
    private var lastReviveHintAtMs: Long = 0
    /**
     * Together with lastReviveHintAtMs this throttles maybeShowReviveHint: the banner repeats only
     * for a different target or after 15 s on the same one.
     */
    private var lastReviveHintTargetId: Int = 0

    /** Флаг смерти в прошлом кадре. */
    private var deadLastFrame: Boolean = false

    // ===== Role-pick blessing overlay =====
    private val blessingOverlay by lazy { buildBlessingOverlay() }
    /**
     * Six card buttons created by buildBlessingOverlay; the slot index sent with pickBlessing and
     * matched against chosenSlot is a card's position in this list.
     */
    private var blessingCards: List<TextButton> = emptyList()
    /**
     * Round whose cards are on screen. The top-right blessing button copies
     * gameState.blessingOfferRoundId here and zeroes the offer, so one offer is consumed once, and
     * act keeps the button visible while either value is positive.
     */
    internal var blessingRoundIdActive = 0
    /**
     * True after a successful pick response; card clicks are ignored until the blessing button is
     * pressed again, which sets it false and turns the cards face down.
     */
    internal var blessingRevealDone = false
    /** Кнопка закрытия оверлея. */
    private var blessingCloseBtn: TextButton? = null
    /**
     * Loaded on first use, which only happens when a reward with code 1 is revealed and the icon
     * file exists.
     */
    private val blessingZoneIconTex: Texture by lazy { Texture("ui/blessing_zone_icon.png") }

    /** Пороги уровней для наград. */
    private val levelRewardReq = intArrayOf(5, 10, 15, 20, 30, 50, 70, 100)
    /** Уровни, для которых анонс уже показан. */
    private val levelRewardAnnounced = HashSet<Int>()

    // ---------- состояние ввода ----------
    private var touchpad: Touchpad? = null
    /** Клавиатура «ездила» в прошлом кадре — чтобы после отпускания WASD очистить представление стика. */
    private var wasKeyboardMoving = false

    /** Удержание кнопки стрельбы (сенсор / мышь). */
    private var shootHeld = false
    /**
     * pcShootHeld mirrors the right mouse button and is set only by handlePcShootInput; shootHeld
     * is recomputed by act every frame as the effective fire request after the touch threshold and
     * the no-fire zones.
     */
    private var pcShootHeld = false
    /**
     * Time carried toward the next follow-up shot; act subtracts one fire period per shot, so
     * leftover time carries into the next frame.
     */
    private var shootHoldAcc = 0f
    /** true после первого выстрела за текущее удержание. */
    private var sentFirstShotThisHold = false

    /** Длительность непрерывного удержания кнопки стрельбы (сек). */
    private var shootHoldDuration = 0f

    /** Непрерывное смещение стика за пределы deadzone во время удержания (сек). */
    private var shootJoyDisplaceAcc = 0f
    /**
     * Guns whose type is neither pistol nor machine_gun fire only their first shot until the hold
     * has lasted 0.2 s; after that follow-up shots run at the gun's fireRate.
     */
    private val MIN_HOLD_FOR_AUTO_FIRE = 0.2f

    /** Перезарядка для текущего пустого магазина уже запрошена. */
    private var reloadRequestedForEmptyMag = false

    /** Время входа в состояние перезарядки (мс). */
    private var reloadStateEnterMs: Long = 0L

    /** Зажата кнопка стрельбы в момент старта reload'а — после готовности оружия
     *  стрельба продолжается автоматически. */
    private var resumeFireAfterReload: Boolean = false

    /** Перезарядка шла в прошлом кадре. */
    private var wasReloadingLastFrame: Boolean = false

    /** Движение подавлено из-за стрельбы. */
    private var moveSuppressedByShoot = false

    /** Движение подавлено из-за мягкого аима. */
    private var moveSuppressedByAim = false

    /** Время последней подсказки о запрете стрельбы в безопасной зоне. */
    private var lastSafeZoneShootHintMs = 0L

    // ---------- мини-карта ----------
    // Мини-карта рисуется только внутри рамки (клиппинг по внутреннему квадрату).
    private val miniMapGroup = object : Group() {
        override fun draw(batch: Batch?, parentAlpha: Float) {
            // pad is (180 − 163) / 2 = 8.5, the frame border inside which the map is clipped.
            val pad = (miniMapFrameSize - miniMapInnerSize) / 2f
            if (batch == null) return
            // Flushing before clipBegin keeps sprites batched by earlier actors out of the scissor
            // area; the flush after the children sends their sprites while the scissor is still
            // active.
            batch.flush()
            // The clip rectangle is the inner square transformed by the group's scale about its
            // origin. With origin (0, 180) and scale 0.8 it starts at x + 8.5 × 0.8 = x + 6.8 and
            // y + 180 + (8.5 − 180) × 0.8 = y + 42.8, and is 163 × 0.8 = 130.4 wide and high. When
            // clipBegin returns false nothing is drawn.
            if (clipBegin(x + originX + (pad - originX) * scaleX, y + originY + (pad - originY) * scaleY, miniMapInnerSize * scaleX, miniMapInnerSize * scaleY)) {
                super.draw(batch, parentAlpha)
                batch.flush()
                clipEnd()
            }
        }
    }
    private val miniMapFrame: Image
    private val miniMapImage: Image
    private val miniMapFog: Image       // туман поверх миникарты
    private val miniHeroIcon: Image     // иконка героя на миникарте
    /**
     * Newest entries last; pushChatHistory drops the oldest so at most 15 remain, and
     * getChatHistory hands out a copy.
     */
    private val chatHistory = ArrayList<ChatHistoryMessage>()

    private val gameTimeLabel: Label
    /**
     * Caches the shown day/night word so the label text is only set when it changes.
     */
    private var lastDayNightText: String? = null
    /** Текущий день/ночь. */
    private var hudDayNightIsNight: Boolean? = null
    private val ammoIconBottom: Image
    private val ammoLabelBottom: Label
    private val ammoGroupBottom: Table
    private val miniMapFrameSize = 180f
    /**
     * Both sizes feed setupMiniMapHud, updateMiniMapHud and the clip in miniMapGroup; the inner
     * square must stay smaller than the frame or the pad turns negative.
     */
    private val miniMapInnerSize = 163f
    private var miniMapZoom = 5f
    /**
     * Built on the first setupMiniMapHud call and kept for the life of the HUD.
     */
    private var fogTexture: Texture? = null
    /**
     * Cached drawable for the minimap region; updateMiniMapHud rebuilds it only when it is null or
     * the image shows a different drawable.
     */
    private var miniMapFullDrawable: TextureRegionDrawable? = null


    /**
     * The 225×63 slot background whose pixel coordinates rectToScene converts; fastUseGroup has
     * the same size, so its scale factors start at 1.
     */
    private val fastSlotsTex: Texture
    private val fastSlotsBg: Image

    private val fastUseGroup: Group
    /**
     * Full-screen table that holds fastUseGroup at the bottom; its childrenOnly touch mode lets
     * touches outside the slots reach actors beneath.
     */
    private val fastUseParentTable: Table

    /** Кнопки снизу справа. */
    private val rightDownButtons: RightDownPanel
    /** Кнопки сверху справа. */
    private val rightTopButtons: RightTopPanel

    /** Кнопки снизу слева. */
    private val downPanel: DownLeftPanel

    // ---------- состояние джойстика ----------
    private var lastState: JoystickState

    /** Накопитель времени между отправками ввода. */
    private var netSendAcc = 0f
    private var lastSentRad: Float? = null

    // Время без отправки ввода.
    private var idleSendAcc = 0f


    // ---------- тайм-кастбар ----------
    /** Активен ли сейчас каст обыска ящика. */
    private var stashCastActive = false
    /**
     * Seconds spent on the current stash cast; act divides it by stashCastDuration for the
     * progress bar.
     */
    private var stashCastAcc = 0f

    /**
     * Object id of the box being opened; 0 while no cast runs.
     */
    private var stashCastTargetId = 0
    private lateinit var stashCastBar: ProgressBar
    private lateinit var stashCastLabel: Label

    // ---------- чат ----------
    private var lastLocalEchoText: String? = null
    /**
     * Text and time of the last own message echoed locally; addGlobalMessage drops one identical
     * server message arriving within 1.5 s of it.
     */
    private var lastLocalEchoTimeMs: Long = 0L

    /**
     * Order matters: skin and gameState are assigned before PlayerHudLeftTop and the dialogs are
     * built, because their constructors and property initializers read them, and the stage exists
     * before any callback that shows a dialog can run.
     */
    init {
        allgroup = Group()
        shortMessage = ShortMessage(skin)
        // Иконка MZA; по умолчанию скрыта.
        mzaTex = Texture("items/mza.png")
        mzaTexGreen = Texture("items/mza_green.png")
        mzaIcon = Image(mzaTex).apply {
            setSize(32f, 32f)
            isVisible = false
        }
        this.skin = skin
        this.gameState = gameState
        // The viewport comes from MobileUi with the 1280×720 virtual size; the stage created next
        // draws through it.
        this.viewport = MobileUi.createUiViewport(1280f, 720f)
        uiRoot = Group().apply { setSize(1280f, 720f) }
        stage = Stage(this.viewport)

        // Белая текстура 1×1.
        val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pm.setColor(1f, 1f, 1f, 1f)
        pm.fill()
        white1x1Tex = Texture(pm)
        pm.dispose()
        // Текстура «грязи» (grime) для полосы HP.
        val pm1 = Pixmap(128, 32, Pixmap.Format.RGBA8888)
        // Blending None makes each drawPixel replace the pixel, alpha included, instead of
        // blending over the previous value; the dark discs below rely on this to overwrite the
        // noise.
        pm1.blending = Pixmap.Blending.None
        for (y in 0 until pm1.height) {
            for (x in 0 until pm1.width) {
                // Мелкий шум: серый + полупрозрачность. Потом часть откусываем "дырками".
                val g = 0.55f + MathUtils.random(0f, 0.25f)
                val a = 0.22f + MathUtils.random(0f, 0.22f)
                pm1.setColor(g, g, g, a)
                pm1.drawPixel(x, y)
            }
        }
        // Крупные тёмные пятна в случайных местах.
        repeat(35) {
            // Each of the 35 discs picks a centre anywhere in the 128×32 area, a radius 5..16 and
            // alpha 0.2..0.45; pixels outside the texture are skipped and only offsets inside the
            // radius are drawn, e.g. radius 10 covers xx² + yy² ≤ 100.
            val cx = MathUtils.random(0, pm1.width - 1)
            val cy = MathUtils.random(0, pm1.height - 1)
            val r = MathUtils.random(5, 16)
            val a = MathUtils.random(0.2f, 0.45f)
            pm1.setColor(0f, 0f, 0f, a)
            for (yy in -r..r) {
                for (xx in -r..r) {
                    val px = cx + xx
                    val py = cy + yy
                    if (px !in 0 until pm1.width || py !in 0 until pm1.height) continue
                    if (xx * xx + yy * yy <= r * r) pm1.drawPixel(px, py)
                }
            }
        }
        hpGrimeTex = Texture(pm1)
        pm1.dispose()
        // Linear filtering keeps the 128×32 texture smooth when the HP bar stretches it to about
        // 306×16 or squeezes it into a short fill.
        hpGrimeTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        // Must be built after this.skin is assigned, since its nameLabel and level badge read skin
        // during construction.
        playerHudLeftTop = PlayerHudLeftTop()
        // The first callback runs while the player types; the second gets the submitted text.
        // Empty or whitespace-only input sends nothing, and text starting with '/' is still sent
        // through the hero but is not echoed into the local chat or history.
        chat = Chat(skin, {
            this.gameState.hero?.writingMessage()
        }, { message: String ->
            val safe = message.trim()
            if (safe.isNotEmpty()) {
                this.gameState.hero?.sengBesideMessage(safe)
                // Всё, что начинается с "/", — сервисная команда, в локальном чате не показываем.
                if (!safe.startsWith("/")) {
                    pushLocalChatMessage(safe)
                }
            }
        })
        inventory = InventoryDialog(this.gameState, this.skin, this)
        tradeDialog = TradeDialog(this.skin, this.gameState, this)
        repaTradeDialog = RepaTradeDialog(this.skin, this.gameState, this)
        personalStashDialog = PersonalStashDialog(this.skin, this.gameState)
        worldStashDialog = StashDialog(this.skin, this.gameState)
        postalDialog = PostalDialog(this.gameState, this.skin, this)
        exchangeDialog = ExchangeDialog(this.gameState, this.skin, this)
        synthesisDialog = SynthesisDialog(this.skin, this.gameState, this)
        chargeDialog = ChargeDialog(this.skin, this.gameState, this)
        chargeStubDialog = ChargeStubDialog(this.skin)
        synthesisStubDialog = SynthesisStubDialog(this.skin)
        // Synthesis opens the real dialog only from hero level 18, with level 1 assumed when there
        // is no hero; charging needs skill id 30 among the hero's skills. Otherwise the stub
        // dialogs are shown.
        synthesisChoiceDialog = SynthesisChoiceDialog(
            skin = this.skin,
            onSynthesize = {
                val lvl = this.gameState.hero?.level ?: 1
                if (lvl >= 18) synthesisDialog.show(this.stage) else synthesisStubDialog.show(this.stage)
            },
            onCharge = {
                val hasSkill = this.gameState.hero?.skills?.contains(30) == true
                if (hasSkill) chargeDialog.show(this.stage) else chargeStubDialog.show(this.stage)
            }
        )
        workbenchModifyDialog = WeaponModifyDialogSimple(this.skin, this.gameState)
        adminPanelDialog = AdminPanelDialog(this.gameState, this.skin, this)
        // Both buttons return false when gameState.exchangeRequestId is 0 or negative, meaning no
        // pending request, and send nothing; accept sends the request id, while reject sends a
        // dismiss message with no id.
        exchangeRequestDialog = ExchangeRequestDialog(
            skin = this.skin,
            gameState = this.gameState,
            onSubmitButton = {
                val exId = this.gameState.exchangeRequestId
                if (exId <= 0) false
                else {
                    this.gameState.connection.send(
                        SubmitExchangeRequestBin(exId)
                    )
                    true
                }
            },
            onRejectButton = {
                val exId = this.gameState.exchangeRequestId
                if (exId <= 0) false
                else {
                    this.gameState.connection.send(DismissExchangeRequestBin())
                    true
                }
            }
        )
        squadInviteDialog = SquadInviteDialog(this.skin, this.gameState)
        squadLeaveConfirmDialog = ConfirmDialog(
            title = "Выход из отряда",
            message = "Действительно выйти из отряда?",
            skin = this.skin
        )
        squadKickConfirmDialog = ConfirmDialog(
            title = "Исключить из отряда",
            message = "Исключить этого игрока из отряда?",
            skin = this.skin
        )
        // Hidden until refreshQuestTrackPanel finds a tracked quest the hero still holds; its two
        // labels are attached and the panel placed later in init.
        questTrackPanel = Table(this.skin).apply {
            background = DrawUtils.generateDrawableColor(Color(0.08f, 0.09f, 0.1f, 0.9f))
            pad(10f, 12f, 10f, 12f)
            isVisible = false
        }
        questTrackTitleLabel = Label("", this.skin).apply {
            setFontScale(0.92f)
            color = Color(0.92f, 0.9f, 0.85f, 1f)
            setWrap(true)
        }
        questTrackBodyLabel = Label("", this.skin).apply {
            setFontScale(0.82f)
            color = Color(0.72f, 0.7f, 0.66f, 1f)
            setWrap(true)
        }
        // Each request sets a fresh handler on the shared confirm dialog before showing it, so the
        // last request decides what a confirmation does; the kicked member's id is bound into
        // SquadKickConfirmHandler at request time.
        squadPanel = SquadPanel(
            skin = this.skin,
            gameState = this.gameState,
            onLeaveRequest = {
                squadLeaveConfirmDialog.setOnResult(SquadLeaveConfirmHandler(this))
                squadLeaveConfirmDialog.show(this.stage)
            },
            onKickRequest = { memberId, memberName ->
                squadKickConfirmDialog.setOnResult(SquadKickConfirmHandler(this, memberId))
                squadKickConfirmDialog.titleLabel.setText("Исключить из отряда")
                val body = squadKickConfirmDialog.contentTable.children.filterIsInstance<Label>().firstOrNull()
                body?.setText("Исключить игрока $memberName из отряда?")
                squadKickConfirmDialog.show(this.stage)
            }
        )
        // Proposing an exchange first clears exchangeRequestId to −1 and the pending flag, so act
        // does not open the incoming-request window for an older id.
        playerInfoDialog = PlayerInfoDialog(
            skin = this.skin,
            gameState = this.gameState,
            hud = this,
            onSuggestExchange = { targetId ->
                // Сбрасываем старые id ожидающего/активного обмена.
                this.gameState.exchangeRequestId = -1
                this.gameState.exchangeRequestPending = false
                this.gameState.connection.send(
                    NewExchangeRequestBin(
                        playerId = targetId
                    )
                )
                showMessage("обмен: отправлено предложение")
            },
            onSuggestSquad = { targetId ->
                this.gameState.connection.send(
                    SquadInviteRequestBin(playerId = targetId)
                )
                showMessage("приглашение в отряд отправлено")
            }
        )

        // SkillsDialog also receives allgroup; Escape in keyboardControl detects it with hasParent
        // rather than a stage check.
        skillsDialog = SkillsDialog(allgroup, this.gameState, this.skin, this)
        pdaDialog = PdaDialog(this.gameState, this.skin, this)
        mzaDialog = MzaDialog(this.gameState, this.skin, this)

        // The three callbacks receive the NPC id from the dialog: the first opens trade, the
        // second the personal stash and the third RepaTradeDialog, each after setting the trader
        // id where needed.
        npcDialog = NpcDialog(
            this.skin, this, this.gameState,
            { npc ->
                tradeDialog.traderId = npc
                tradeDialog.show(this.stage)
            },
            { npc ->
                // Запоминаем NPC и запрашиваем открытие личного сундука
                gameState.lastOpenStashNpcId = npc
                // The window's clicks are locked, the open request goes out through sendPriority,
                // and the window is shown before any reply arrives.
                personalStashDialog.lockClicks()
                gameState.connection.sendPriority(OpenStashRequestBin(npc))
                personalStashDialog.show(this.stage)

            },
            { npc ->
                repaTradeDialog.traderId = npc
                repaTradeDialog.show(this.stage)
            }
        )

        newItemMessage = NewItemMessage(this.skin)

        priv = Image(Texture("privibros.png"))
        // privibros starts with the same drawable as priv, at (650, 150), hidden until
        // showMessageAboutVibros.
        privibros = Image(priv.drawable)
        privibros.setPosition(650f, 150f)
        privibros.isVisible = false
        privskill = Image(Texture("privibrosskil.png"))
        // Anomaly warning image at (758, 258), hidden; it becomes a child of allgroup.
        imganom = Image(Texture("anomalydanger.png")).apply {
            setPosition(758f, 258f)
            isVisible = false
        }
        miniMapFrame = Image(Texture("ui/mapfon.png"))
        // Image and fog start hidden and without drawables; updateMiniMapHud shows them only when
        // a minimap region, its texture, a hero and its Player object all exist.
        miniMapImage = Image().apply { isVisible = false }
        miniMapFog = Image().apply { isVisible = false }
        miniHeroIcon = Image(Texture("pda/pxy.png")).apply {
            setSize(9f, 9f)
            color = Color(0.85f, 0.85f, 0.85f, 0.85f)
            isVisible = false
        }
        // Starts with the day word; updateGameTimeLabel in init and in each act then picks day or
        // night from nightAlpha.
        gameTimeLabel = Label("День", this.skin).apply {
            setFontScale(0.85f)
            color = Color(0.9f, 0.9f, 0.85f, 0.92f)
            setAlignment(Align.center)
        }
        ammoIconBottom = Image().apply {
            setSize(32f, 24f)
            setScaling(Scaling.fit)
        }
        ammoLabelBottom = Label("", this.skin).apply {
            setFontScale(0.85f)
            color = Color(0.95f, 0.9f, 0.5f, 1f)
            setAlignment(Align.left)
        }
        // Two dark frames side by side: the equipped gun's icon at 28×22 and the bullets/total
        // label; hidden while no gun is equipped, and attached to the top-right panel later in
        // init.
        ammoGroupBottom = Table(this.skin).apply {
            isVisible = false
            val weaponFrame = Table(this.skin).apply {
                background = DrawUtils.generateDrawableColor(Color(0.08f, 0.08f, 0.08f, 0.9f))
                pad(3f, 6f, 3f, 6f)
                add(ammoIconBottom).size(28f, 22f).center()
            }
            val ammoFrame = Table(this.skin).apply {
                background = DrawUtils.generateDrawableColor(Color(0.06f, 0.06f, 0.06f, 0.9f))
                pad(3f, 8f, 3f, 8f)
                add(ammoLabelBottom).left()
            }
            add(weaponFrame).left()
            add(ammoFrame).left().padLeft(2f)
            pack()
        }
        fastSlotsTex = Texture("ui/fast_slots.png")
        fastSlotsBg = Image(fastSlotsTex)
        // Same 225×63 size as the slot image, so sx and sy in setUpFastUseBlock start at 1 and
        // slot rectangles map one to one.
        fastUseGroup = Group().apply { setSize(225f, 63f) }
        fastUseParentTable = Table().apply {
            setFillParent(true)
            touchable = Touchable.childrenOnly
            // Called inside apply while gameState.hero may still be null, in which case it returns
            // before adding anything, including the MZA icon; the slots then appear only on a
            // later setUpFastUseBlock call.
            setUpFastUseBlock()
            add(fastUseGroup).pad(20f).expand(true, true).fill(false, false).bottom()
        }
        // The lambdas are, in order: shoot press, shoot release, reload, pick up, talk, sit, bolt,
        // run, synthesis, workbench; all but release return at once while the hero is dead.
        rightDownButtons = RightDownPanel(
            this.skin,
            shootDown@{
                if (isHeroDeadClient()) return@shootDown
                val hero = this.gameState.hero ?: return@shootDown
                val pl = this.gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
                // A press only resets the hold state; whether shots go out is decided each frame
                // in act from the pad's displacement timer, so shootHeld stays false here.
                shootHeld = false
                shootJoyDisplaceAcc = 0f
                shootHoldAcc = 0f
                shootHoldDuration = 0f
                sentFirstShotThisHold = false
                reloadRequestedForEmptyMag = false
                // Switches the local pose to Attack on press unless the player is already
                // attacking, shooting, walking or running, so movement animations are not
                // overridden.
                if (hero.inventory.gun != null && pl != null &&
                    pl.currentState !is Player.State.Attack &&
                    pl.currentState !is Player.State.Shoot &&
                    pl.currentState !is Player.State.Walk &&
                    pl.currentState !is Player.State.Run
                ) {
                    pl.setState(Player.State.Attack)
                }
                val gun = hero.inventory.gun
                // Пустой магазин при наличии патронов — сразу перезаряжаем.
                if (gun != null && gun.bullets <= 0 && hero.hasAmmoForEquippedGun() &&
                    pl?.currentState !is Player.State.Reloading
                ) {
                    // Pressing fire with an empty magazine starts a reload at once when spare ammo
                    // exists and none is running.
                    hero.reload()
                }
            },
            {
                // Releasing the pad clears all hold state, resumeFireAfterReload included, so a
                // reload finishing later does not restart fire.
                shootJoyDisplaceAcc = 0f
                shootHeld = false
                shootHoldAcc = 0f
                shootHoldDuration = 0f
                sentFirstShotThisHold = false
                resumeFireAfterReload = false
                if (this.gameState.hero?.inventory?.gun != null) {
                    val pl = this.gameState.hero?.let {
                        this.gameState.remoteObjectProcessor.getObject(it.playerId) as? Player
                    }
                    // Only an Attack or Shoot pose is returned to IDLE; reloading or dead players
                    // keep their state.
                    if (pl != null &&
                        (pl.currentState is Player.State.Attack || pl.currentState is Player.State.Shoot) &&
                        pl.currentState !is Player.State.Reloading &&
                        pl.currentState !is Player.State.Dead
                    ) {
                        pl.setState(Player.State.IDLE)
                    }
                }
            },
            reload@{
                if (isHeroDeadClient()) return@reload
                val hero = this.gameState.hero ?: return@reload
                val pl = this.gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
                // A second reload request during Reloading is ignored.
                if (pl?.currentState is Player.State.Reloading) return@reload
                if (hero.inventory.gun != null) {
                    // Перезаряжаем, только если магазин не полон.
                    if (hero.inventory.gun?.bullets != hero.inventory.gun?.template?.oboima) {
                        // Only reached when the magazine is not full; without spare ammo a banner
                        // is shown instead of reloading.
                        if (!hero.hasAmmoForEquippedGun()) {
                            showMessage("Кончились патроны")
                            return@reload
                        }
                        // Hold flags are cleared so act does not resume firing on the same press
                        // once the reload ends.
                        shootHeld = false
                        pcShootHeld = false
                        shootHoldDuration = 0f
                        hero.reload()
                    }
                }
            },
            pickUp@{
                if (isHeroDeadClient()) return@pickUp
                val hero = this.gameState.hero ?: return@pickUp
                val targetId = hero.targetItemId
                if (targetId != null) {
                    val obj = this.gameState.remoteObjectProcessor.getObject(targetId)
                    // A null object also takes the pick-up branch, since null is neither box type;
                    // stash boxes and spawner loot boxes start the timed opening cast instead.
                    if (obj !is StashBox && obj !is SpawnerLootBox) {
                        hero.upItem()
                        Sounds.playTake()
                    } else {
                        startStashOpenCast(obj.id)
                    }
                }
            },
            talk@{
                if (isHeroDeadClient()) return@talk
                val hero = this.gameState.hero ?: return@talk
                val target = hero.targetDialogMapObject ?: return@talk
                // Player targets never open an NPC dialog: the hero's own id is ignored, a dead
                // player waiting for help gets the revive confirmation, and anyone else the player
                // info window.
                if (target is Player) {
                    if (target.id != hero.playerId) {
                        if (target.currentState is Player.State.Dead && target.waitingForHelp) {
                            showReviveConfirmDialog(target)
                        } else {
                            playerInfoDialog.setWindow(target)
                            playerInfoDialog.show(this.stage)
                        }
                    }
                    return@talk
                }
                // Objects without a dialogId do nothing.
                val dialogId = target.dialogId ?: return@talk
                npcDialog.openDialog(dialogId)
                npcDialog.show(this.stage)
                // Talking to the NPC with dialog id 'guide' at step 2 moves the tutorial to step
                // 3; the E key in keyboardControl does the same.
                if (isTutorialMap() && tutorialStep == 2 && dialogId == "guide") {
                    tutorialStep = 3
                    showTutorial(
                        "Супер! Все НПС могут рассказать интересные истории или дать задания, за которые вы получите деньги и опыт выживания \n" +
                        "Проводник даст задание: выполните его, чтобы научиться стрелять и ориентироваться. \n" +
                        "После сдачи задания он проведет вас в Зону Отчуждения.\n" +
                        "В дальнейшем инструкции по игре можно найти в ПДА - Справка"
                    )
                }
            },
            sit@{
                if (isHeroDeadClient()) return@sit
                this.gameState.hero?.sit()
            },
            bolt@{
                if (isHeroDeadClient()) return@bolt
                this.gameState.hero?.dropBolt()
            },
            run@{
                if (isHeroDeadClient()) return@run
                this.gameState.hero?.toggleRunFromUi()
            },
            synth@{
                if (isHeroDeadClient()) return@synth
                val hero = this.gameState.hero ?: return@synth
                // act sets the action button to Synthesis when the dialog target is a dead other
                // player, so this handler first serves revive or inspection for such a target and
                // only otherwise opens the synthesis choice.
                val target = hero.targetDialogMapObject as? Player
                if (target != null && target.id != hero.playerId && target.currentState is Player.State.Dead) {
                    if (target.waitingForHelp) {
                        showReviveConfirmDialog(target)
                    } else {
                        playerInfoDialog.setWindow(target)
                        playerInfoDialog.show(this.stage)
                    }
                    return@synth
                }
                synthesisChoiceDialog.show(this.stage)
            },
            workbench@{
                if (isHeroDeadClient()) return@workbench
                val hero = this.gameState.hero ?: return@workbench
                // Same dead-player check as the synthesis handler, because inside the workbench
                // zone this button is shown even while such a target is selected.
                val target = hero.targetDialogMapObject as? Player
                if (target != null && target.id != hero.playerId && target.currentState is Player.State.Dead) {
                    if (target.waitingForHelp) {
                        showReviveConfirmDialog(target)
                    } else {
                        playerInfoDialog.setWindow(target)
                        playerInfoDialog.show(this.stage)
                    }
                    return@workbench
                }
                workbenchModifyDialog.show(this.stage)
            }
        )
        // Callbacks, in order: chat toggle, inventory, a no-op, skills, post, PDA, blessing, level
        // rewards and admin; each returns at once while the hero is dead.
        rightTopButtons = RightTopPanel(
            this.skin, this.gameState,
            chatToggle@{
                if (isHeroDeadClient()) return@chatToggle
                chat.onOffChat()
            },
            openInventory@{
                if (isHeroDeadClient()) return@openInventory
                inventory.show(this.stage)
                if (isTutorialMap() && tutorialStep == 1) {
                    tutorialStep = 2
                    showTutorial(
                        "Отлично. В инвентаре справа ваши предметы в рюкзаке. Сейчас у вас есть небольшой запас для выживания. \n" +
                        "Любой предмет можно экипировать или использовать, слева предметы, которые на вас надеты.\n" +
                        "Внизу есть быстрые слоты, в которые можно положить предмет и использовать его без открытия инвентаря. \n" +
                        "Теперь идите вниз по дороге и поговорите с Проводником.\n" +
                        "Чтобы говорить — подойдите к НПС и нажмите кнопку диалога справа внизу."
                    )
                }
            },
            HudNoopAction,
            skills@{
                if (isHeroDeadClient()) return@skills
                skillsDialog.show(this.stage)
            },
            postal@{
                if (isHeroDeadClient()) return@postal
                postalDialog.show(this.stage)
            },
            pda@{
                if (isHeroDeadClient()) return@pda
                pdaDialog.show(this.stage)
            },
            blessing@{
                if (isHeroDeadClient()) return@blessing
                // A fresh offer moves into blessingRoundIdActive and is cleared from gameState;
                // nothing in this class resets blessingRoundIdActive, so later presses reopen that
                // same round.
                if (blessingRoundIdActive <= 0 && this.gameState.blessingOfferRoundId > 0) {
                    blessingRoundIdActive = this.gameState.blessingOfferRoundId
                    this.gameState.blessingOfferRoundId = 0
                }
                // Showing the overlay turns every card face down and hides the close button, so a
                // new pick can be made.
                if (blessingRoundIdActive > 0) {
                    blessingOverlay.isVisible = true
                    blessingRevealDone = false
                    blessingCloseBtn?.isVisible = false
                    blessingCards.forEach { renderBlessingCardHidden(it) }
                } else {
                    showMessage("Благословение пока недоступно")
                }
            },
            levelRewards@{
                if (isHeroDeadClient()) return@levelRewards
                // Окно наград открывается через ПДА; если ПДА не был открыт — сразу его прячем.
                val wasShown = pdaDialog.stage != null
                // The rewards window is opened through the PDA; if the PDA was closed it is shown
                // just long enough to open that window and hidden again.
                if (!wasShown) pdaDialog.show(this.stage)
                pdaDialog.openLevelRewardsDialog()
                if (!wasShown) pdaDialog.hide()
            },
            admin@{
                if (isHeroDeadClient()) return@admin
                val hero = this.gameState.hero
                if (hero != null) {
                    val pl = this.gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
                    val n = pl?.name
                    // The admin panel opens only when the hero's Player name equals one of two
                    // fixed names, ignoring case; act uses the same check to show the button.
                    if (n != null && (n.equals("Admin", true) || n.equals("Orwin", true))) {
                        adminPanelDialog.show(this.stage)
                    }
                }
            }
        )
        downPanel = DownLeftPanel(this.skin, this.gameState)
        lastState = JoystickState(null, 0f, 0f)
        // The stage becomes the only input processor, replacing any previous one; keyboard polling
        // through Gdx.input keeps working alongside it.
        Gdx.input.inputProcessor = stage
        stage.addActor(uiRoot)
        uiRoot.addActor(playerHudLeftTop)
        playerHudLeftTop.relayout()
        allgroup.addActor(imganom)
        allgroup.addActor(privibros)
        rightTopButtons.attachTimeLabel(gameTimeLabel)
        rightTopButtons.attachWeaponAmmoTable(ammoGroupBottom)
        uiRoot.addActor(rightTopButtons)
        // The top-right panel scales about its top-right corner so it stays pinned there; init
        // applies the scale as returned, while resize caps it at 1.
        val topS = MobileUi.topRightHudScale()
        rightTopButtons.setTransform(true)
        rightTopButtons.setOrigin(Align.topRight)
        rightTopButtons.setScale(topS)
        // childrenOnly lets touches outside the panel's buttons reach actors below it.
        rightDownButtons.touchable = Touchable.childrenOnly
        uiRoot.addActor(rightDownButtons)
        rightDownButtons.name = "no_click_sound"
        // At scale 1 the touchpad sits at (24, 24) with a 240×240 box; its background is removed
        // and it draws at 65% alpha.
        val joyS = MobileUi.rightHudScale()
        val jx = 24f * joyS
        val jy = 24f * joyS
        val js = 240f * joyS
        touchpad = RelativeTouchpad(0f, skin).apply {
            setBounds(jx, jy, js, js)
            this.style.background = null
            name = "no_click_sound"
            color.a = 0.65f
        }

        uiRoot.addActor(touchpad)
        // Scaling about the bottom-left keeps the slot strip anchored in fastUseParentTable's
        // bottom cell.
        val slotS = MobileUi.fastSlotsScale()
        // Масштабируем от левого нижнего угла группы.
        fastUseGroup.setTransform(true)
        fastUseGroup.setOrigin(Align.bottomLeft)
        fastUseGroup.setScale(slotS)
        uiRoot.addActor(fastUseParentTable)
        newItemMessage.touchable = Touchable.childrenOnly
        uiRoot.addActor(newItemMessage)



        downPanel.touchable = Touchable.childrenOnly
        uiRoot.addActor(downPanel)

        // Origin (0, 180) is the group's top-left corner, so scaling keeps the minimap pinned to
        // the top-left; addActorBefore inserts it ahead of the name and bars so they draw over it.
        setupMiniMapHud()
        val mapS = MobileUi.minimapScale()
        miniMapGroup.setTransform(true)
        miniMapGroup.setOrigin(0f, miniMapFrameSize)
        miniMapGroup.setScale(mapS)
        // Under the name and bars, which share the top-left corner.
        uiRoot.addActorBefore(playerHudLeftTop, miniMapGroup)

        // Sets the day/night word once before the first frame.
        updateGameTimeLabel()
        uiRoot.addActor(allgroup)
        // A click opens the MZA window for the signal chosen by updateMzaHud; with no signal or a
        // dead hero nothing happens.
        mzaIcon.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                if (!isHeroDeadClient()) {
                    val sigId = mzaTargetSignalId ?: return
                    mzaDialog.openForSignal(sigId)
                }
            }
        })
        // Squad panel at (12, 488); act shows it only while gameState.squadMemberIds is non-empty.
        squadPanel.setPosition(12f, 488f)
        uiRoot.addActor(squadPanel)
        // Title and body labels each wrap at 210 units; the panel sits at (10, 290) and repacks
        // whenever its text changes.
        questTrackPanel.clear()
        questTrackPanel.add(questTrackTitleLabel).width(210f).left().row()
        questTrackPanel.add(questTrackBodyLabel).width(210f).left().padTop(4f)
        questTrackPanel.pack()
        questTrackPanel.setPosition(10f, 290f)
        uiRoot.addActor(questTrackPanel)
        // The post button starts hidden.
        rightTopButtons.postalButton.isVisible = false
        // Actors added later draw on top: chat, then the short banner, then the blessing overlay;
        // the per-frame actor and the death overlay follow.
        uiRoot.addActor(chat)
        // Короткий баннер поверх квестов и чата.
        uiRoot.addActor(shortMessage)
        // Overlay выбора благословения — поверх HUD; открывается отдельной кнопкой.
        uiRoot.addActor(blessingOverlay)

        // This actor runs inside stage.act, which Hud.act calls only after finding a hero, so its
        // updates stop while there is no hero.
        uiRoot.addActor(object : Actor() {
            override fun act(delta: Float) {
                super.act(delta)
                // The new-items listener is attached on the first frame a hero exists.
                if (!newItemsHooked) {
                    val h = this@Hud.gameState.hero
                    if (h != null) {
                        h.onNewItemsListener(HudItemDiffListener(this@Hud))
                        newItemsHooked = true
                    }
                }
                // The MZA icon and radiation ticking are refreshed every frame from here rather
                // than from Hud.act.
                updateMzaHud(delta)
                updateRadiationDetectors(delta)
                // Вне обучающей карты сбрасываем состояние туториала.
                if (!isTutorialMap()) {
                    // Leaving the tutorial map resets progress and hides the tip dialog, so coming
                    // back starts again from step 0.
                    tutorialStarted = false
                    tutorialStep = 0
                    tutorialMoveAcc = 0f
                    tutorialDialog?.hide()
                    tutorialDialog = null
                }
            }
        })
        // Death overlay — поверх всего HUD (включая список квеста, чат и т.п.)
        uiRoot.addActor(deathOverlay)

        // The Enter key sends the chat input on release; returning false lets other listeners
        // still see the key.
        stage.addListener(object : InputListener() {
            override fun keyUp(event: InputEvent, keycode: Int): Boolean {
                // Enter отправляет сообщение в чат, только пока герой жив.
                if (keycode == Input.Keys.ENTER && !isHeroDeadClient()) {
                    chat.sendMessage()
                }
                return false
            }
        })
        // A capture listener sees touches before the hit actor does; it only plays the click sound
        // and never consumes the event.
        stage.addCaptureListener(object : InputListener() {
            // True when target is exclude or has it as an ancestor; a null exclude always gives
            // false.
            private fun isUnder(target: Actor, exclude: Actor?): Boolean {
                if (exclude == null) return false
                var n: Actor? = target
                while (n != null) {
                    if (n === exclude) return true
                    n = n.parent
                }
                return false
            }

            // Звук клика для кнопок, кроме кнопок правой нижней панели и джойстика.
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // x and y are in the root's coordinates, which equal stage coordinates here, so
                // hit tests them directly against touchable actors.
                val t = stage.hit(x, y, true) ?: return false
                // Touches landing under the lower-right panel or the touchpad make no click sound,
                // nor does any target that is not a Button.
                if (isUnder(t, rightDownButtons) || (touchpad != null && isUnder(t, touchpad!!))) return false
                if (t is Button) Sounds.playClick()
                return false
            }
        })

    }
    /** Запас хитбокса кнопки стрельбы. */
    var SHOOT_BUTTON_HIT_MARGIN = 20f
    /**
     * The stash opening cast takes 2 seconds of uninterrupted standing or sitting.
     */
    private var stashCastDuration = 2f
    // Полоса прогресса открытия тайника с подписью поверх.
    private var stashCastWidget = Group().apply {
        // This initializer runs after the init block because it is declared later; it assigns the
        // lateinit stashCastBar and stashCastLabel, so init itself must not touch them.
        width = 320f
        height = 44f
        isVisible = false
        // A 0..1 bar with step 0.01; act sets it to elapsed / duration, and the label is drawn
        // over it with touch disabled.
        this@Hud.stashCastBar = ProgressBar(0f, 1f, 0.01f, false, ProgressBar.ProgressBarStyle().apply {
            background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0.65f))
            knobBefore = DrawUtils.generateDrawableColor(Color(0.85f, 0.80f, 0.40f, 0.95f))
        }).apply {
            setBounds(0f, 0f, 320f, 44f)
        }
        addActor(this@Hud.stashCastBar)
        this@Hud.stashCastLabel = Label("ОТКРЫВАЮ ТАЙНИК", this@Hud.skin).apply {
            color = Color(0.94f, 0.92f, 0.84f, 1f)
            setAlignment(Align.center)
            setFontScale(0.58f)
            touchable = Touchable.disabled
            setSize(320f, 44f)
            setPosition(0f, 0f)
        }
        addActor(this@Hud.stashCastLabel)
    }

    /**
     * Compares the map id with the tutorial map's id; the tutorial steps, hints and the MZA range
     * override all depend on it.
     */
    private fun isTutorialMap(): Boolean =
        gameState.currentMapId == "map-battle-3"

    /** Клиентская проверка безопасных зон по прямоугольникам. */
    private fun isClientSafeZone(mapId: String, px: Float, py: Float): Boolean {
        // Rectangles are x, y, width, height in world units and apply on every map; e.g. (8000,
        // 11000) lies in the first, which spans x 6800–9400 and y 10400–12800. act blocks shooting
        // there and the bars show the no-PvP icon.
        if (inside(px, py, 6_800f, 10_400f, 2_600f, 2_400f)) return true
        if (inside(px, py, 7_400f, 6_700f, 1_200f, 1_300f)) return true
        if (inside(px, py, 4_300f, 1_300f, 600f, 400f)) return true
        if (inside(px, py, 15_300f, 130f, 550f, 381f)) return true
        // Дополнительные зоны только для карты map-battle-3.
        if (mapId == "map-battle-3") {
            if (inside(px, py, 250f, 7_600f, 1_200f, 1_200f)) return true
            if (inside(px, py, 4_600f, 4_600f, 1_000f, 1_000f)) return true
        }
        return false
    }

    /**
     * Only the map with id 'map' has a workbench: within 50 units of (8270, 7490) the zone flag is
     * set and the hint position written; elsewhere or without a player the flag is false and the
     * previous hint position is left as is.
     */
    private fun refreshWorkbenchZone(pl: com.belvofen.pzocore.mapobjects.units.Player?) {
        if (gameState.currentMapId != "map" || pl == null) {
            gameState.inWorkbenchZone = false
            return
        }
        val tx = 8270f
        val ty = 7490f
        val radius = 50f
        // Distance is computed in Double via hypot; e.g. a player at (8300, 7530) is exactly 50
        // units away and counts as inside.
        val inZone = hypot((pl.x - tx).toDouble(), (pl.y - ty).toDouble()).toFloat() <= radius
        gameState.inWorkbenchZone = inZone
        if (inZone) {
            gameState.workbenchHintWorldX = tx
            gameState.workbenchHintWorldY = ty
        }
    }
    /**
     * Only one tip dialog exists at a time: the previous one is hidden before a new MessageDialog
     * is created and shown.
     */
    private fun showTutorial(text: String) {
        tutorialDialog?.hide()
        tutorialDialog = MessageDialog(text, skin)
        tutorialDialog?.show(stage)
    }

    /**
     * Returns a copy, so callers can iterate while new messages arrive.
     */
    fun getChatHistory(): List<ChatHistoryMessage> = chatHistory.toList()

    private fun updateGameTimeLabel() {
        val nightAlpha = gameState.weatherState.nightAlpha

        // Hysteresis: the first call splits at 0.5, after that night holds until alpha drops below
        // 0.42 and day holds until it rises above 0.58. Example: coming from day, alpha 0.55 still
        // shows day; coming from night, 0.45 still shows night.
        val isNightNow = when (hudDayNightIsNight) {
            null -> nightAlpha >= 0.5f
            true -> !(nightAlpha < 0.42f) // остаемся в "ночи", пока alpha не станет явно < 0.42
            false -> (nightAlpha > 0.58f) // остаемся в "дне", пока alpha не станет явно > 0.58
        }
        hudDayNightIsNight = isNightNow

        val text = if (isNightNow) "Ночь" else "День"
        if (text != lastDayNightText) {
            lastDayNightText = text
            gameTimeLabel.setText(text)
        }
    }

    /**
     * Keeps the MZA icon visible and blinking only while the hero carries an MZA device and an
     * artifact signal qualifies, and records that signal for the icon's click handler; every
     * failing case hides the icon and forgets the target.
     */
    private fun updateMzaHud(delta: Float) {
        val hero = gameState.hero ?: run {
            mzaIcon.isVisible = false
            mzaTargetSignalId = null
            return
        }
        // Three type codes count as an MZA, whether in the backpack or equipped.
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
        // Linear scan for the nearest ArtifactSignal by squared distance; signals owned by another
        // player are skipped, unowned ones count.
        var nearestId: Int? = null
        var nearestDist2 = Float.MAX_VALUE
        // The map key is what gets stored as the signal id for the click handler.
        for ((id, obj) in gameState.remoteObjectProcessor.activeRemoteControllers) {
            val sig = obj as? com.belvofen.pzocore.mapobjects.ArtifactSignal ?: continue
            // Пропускаем артефакты других игроков.
            if (sig.ownerPlayerId != null && sig.ownerPlayerId != hero.playerId) continue
            val dx = heroWorld.x - sig.x
            val dy = heroWorld.y - sig.y
            val d2 = dx * dx + dy * dy
            if (d2 < nearestDist2) {
                nearestDist2 = d2
                nearestId = id
            }
        }
        // Обучение на карте map-battle-3: пока квест `tutorialQuestArtId` есть у героя, иконка MZA
        // мигает при наличии сигнала даже без попадания в его зону.
        val tutorialArtActive = isTutorialMap() && hero.quests.contains(tutorialQuestArtId)
        // Иконка показывается, когда хероя юнит попадает в зону таргета сигнала артефакта.
        val inSignalRange = 65f
        // In range means within 65 units, compared squared: a signal 60 units away gives 3600 ≤
        // 4225 and shows the icon.
        val inInSignal = nearestId != null && nearestDist2 <= inSignalRange * inSignalRange
        // On the tutorial map with quest 102 the nearest signal is shown at any distance.
        if (!(nearestId != null && (inInSignal || tutorialArtActive))) {
            mzaIcon.isVisible = false
            mzaTargetSignalId = null
        } else {
            mzaTargetSignalId = nearestId
            mzaIcon.isVisible = true
            // The drawable is swapped every 0.25 s, so one blink cycle lasts 0.5 s; each swap
            // creates a new TextureRegionDrawable.
            mzaBlinkT += delta
            if (mzaBlinkT >= 0.25f) {
                mzaBlinkT = 0f
                mzaBlinkOn = !mzaBlinkOn
                mzaIcon.drawable = TextureRegionDrawable(TextureRegion(if (mzaBlinkOn) mzaTexGreen else mzaTex))
            }
        }
    }

    // ========= Radiation Detectors =========

    /**
     * Проверка устройств детекции радиации в инвентаре и экипировке.
     * - Детектор аномалий: тикает, если облучение игрока больше 5 и игрок внутри зоны радиации
     * - Радиометр: тикает в пределах 30 пикселей от границы зоны радиации (или внутри неё)
     */
    private fun updateRadiationDetectors(delta: Float) {
        // Without a hero or Player object ticking stops. At most one tick call is made per frame:
        // the anomaly detector wins and returns first, then the radiometer, otherwise the sound is
        // stopped.
        val hero = gameState.hero ?: run {
            Sounds.stopRadiomiter()
            return
        }

        val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: run {
            Sounds.stopRadiomiter()
            return
        }
        val playerRadiation = player.radiation

        // Проверить наличие устройств: device_anomaly_detector / device_radiomiter (items и надеты в equip)
        val hasAnomalyDetector = hero.inventory.items.any { it.template.typeItem == "device_anomaly_detector" } ||
                hero.inventory.equip.any { it.template.typeItem == "device_anomaly_detector" }

        val hasRadiomiter = hero.inventory.items.any { it.template.typeItem == "device_radiomiter" } ||
                hero.inventory.equip.any { it.template.typeItem == "device_radiomiter" }

        // Детектор аномалий (device_anomaly_detector): тикает ТОЛЬКО если игрок ВНУТРИ какой-либо зоны Radiation
        // и его облучение больше 5.
        if (hasAnomalyDetector && playerRadiation > 5.0f) {
            // The anomaly detector needs radiation above 5 and the player's position inside some
            // Radiation zone's radius; zones are read from gameState.remoteControllers.
            val anyRadiationZoneHit = gameState.remoteControllers.values.any { obj ->
                val zone = obj as? Radiation ?: return@any false
                val dx = player.x - zone.x
                val dy = player.y - zone.y
                val dist = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                dist <= zone.radius
            }
            // A hit plays at volume 0.15 and returns, so the radiometer check below does not run
            // that frame.
            if (anyRadiationZoneHit) {
                Sounds.playRadiomiter(0.15f)
                return
            }
        }

        // Радиометр: тикает, если игрок в пределах 30 пикселей от границы зоны Radiation (или внутри неё)
        if (hasRadiomiter) {
            // The radiometer ticks at 0.22 for the first zone whose edge is within 30 units:
            // radius 100 at distance 125 gives 25 ≤ 30, and any point inside gives a negative
            // value.
            val zones = gameState.remoteControllers.values
            for (obj in zones) {
                val zone = obj as? Radiation ?: continue
                val dx = player.x - zone.x
                val dy = player.y - zone.y
                val dist = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                val distToEdge = dist - zone.radius

                // В пределах 30 пикселей от границы (или внутри зоны)
                if (distToEdge <= 30f) {
                    Sounds.playRadiomiter(0.22f)
                    return
                }
            }
        }

        // Если ни один детектор не активен, остановить тиканье
        Sounds.stopRadiomiter()
    }

    /**
     * Rebuilds the minimap children from scratch, so it can run again without duplicates; the add
     * order at the end puts the map at the bottom, then fog, hero icon and the frame on top.
     */
    private fun setupMiniMapHud() {
        miniMapGroup.clearChildren()

        val outer = miniMapFrameSize
        val inner = miniMapInnerSize
        // The pad is (180 - 163) / 2 = 8.5 on each side.
        val pad = (outer - inner) / 2f

        miniMapGroup.setSize(outer, outer)
        // The top-left corner sits 20 px in from the left and the top of a 720-high stage: 720 -
        // 200 = 520.
        miniMapGroup.setPosition(20f, 720f - (outer + 20f))

        // The map image fills the inner square and is then scaled 1.8× about its centre, 163 →
        // 293.4 units, so only its middle part stays inside the clip.
        miniMapImage.setSize(inner, inner)
        miniMapImage.setPosition(pad, pad)
        miniMapImage.setOrigin(Align.center)
        miniMapImage.setScale(1.8f)
        miniMapImage.color = Color(0.7f, 0.76f, 0.7f, 0.72f)

        miniMapFog.setSize(inner, inner)
        miniMapFog.setPosition(pad, pad)
        miniMapFog.color = Color(1f, 1f, 1f, 0.85f)

        // The fog is a 163×163 texture built once and reused by later calls.
        if (fogTexture == null) {
            fogTexture = buildStalkerFogLayer(inner.toInt())
            fogTexture!!.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        }
        miniMapFog.drawable = TextureRegionDrawable(TextureRegion(fogTexture!!))

        miniMapFrame.setSize(outer, outer)
        miniMapFrame.setPosition(0f, 0f)

        // Centres the 9×9 hero icon: 8.5 + 81.5 − 4.5 = 85.5 on both axes; updateMiniMapHud moves
        // it from there.
        miniHeroIcon.setPosition(
            pad + inner / 2f - miniHeroIcon.width / 2f,
            pad + inner / 2f - miniHeroIcon.height / 2f
        )

        miniMapGroup.addActor(miniMapImage)
        miniMapGroup.addActor(miniMapFog)
        miniMapGroup.addActor(miniHeroIcon)
        miniMapGroup.addActor(miniMapFrame)
    }

    /**
     * Each missing input hides the map, fog and hero icon and returns: no minimap region, no
     * texture, no hero or no Player object.
     */
    private fun updateMiniMapHud() {
        val full = gameState.minimapRegionRaw ?: run { setMiniMapVisible(false); return }
        val tex = full.texture ?: run { setMiniMapVisible(false); return }
        val hero = gameState.hero ?: run { setMiniMapVisible(false); return }
        val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: run {
            setMiniMapVisible(false); return
        }

        // The region is wrapped into a new drawable only when none is cached or the image shows
        // another one, not every frame.
        if (miniMapFullDrawable == null || miniMapImage.drawable != miniMapFullDrawable) {
            val tr = TextureRegion(tex, full.regionX, full.regionY, full.regionWidth, full.regionHeight)
            miniMapFullDrawable = TextureRegionDrawable(tr)
            miniMapImage.drawable = miniMapFullDrawable
        }

        miniMapImage.isVisible = true
        miniMapFog.isVisible = true
        miniHeroIcon.isVisible = true

        // World position becomes minimap pixels by subtracting the minimap origin and dividing by
        // the downscale, which is raised to at least 1 so there is no division by zero.
        val down = gameState.minimapDownscale.coerceAtLeast(1)
        val ox = gameState.minimapOriginWorldX
        val oy = gameState.minimapOriginWorldY

        val pxMini = (player.x - ox) / down
        val pyMini = (player.y - oy) / down

        val regionW = full.regionWidth.toFloat().coerceAtLeast(1f)
        val regionH = full.regionHeight.toFloat().coerceAtLeast(1f)

        // Позиция героя на миникарте в нормированных координатах [0, 1]
        val nx = MathUtils.clamp(pxMini / regionW, 0f, 1f)
        // Position is normalised to [0, 1] with y flipped. Example: origin (0, 0), downscale 4,
        // player (2000, 1000), region 1000×1000: pxMini 500 → nx 0.5, pyMini 250 → ny 0.75, so the
        // icon goes to (8.5 + 81.5 − 4.5, 8.5 + 122.25 − 4.5) = (85.5, 126.25).
        val ny = MathUtils.clamp(1f - (pyMini / regionH), 0f, 1f)

        val pad = (miniMapFrameSize - miniMapInnerSize) / 2f

        val iconW = miniHeroIcon.width
        val iconH = miniHeroIcon.height

        val heroX = pad + nx * miniMapInnerSize - iconW / 2f
        val heroY = pad + ny * miniMapInnerSize - iconH / 2f

        miniHeroIcon.setPosition(heroX, heroY)
    }

    private fun setMiniMapVisible(v: Boolean) {
        miniMapImage.isVisible = v
        miniMapFog.isVisible = v
        miniHeroIcon.isVisible = v
    }

    private fun miniMapZoomIn() { miniMapZoom = (miniMapZoom * 1.15f).coerceAtMost(8f) }
    private fun miniMapZoomOut() { miniMapZoom = (miniMapZoom * 0.85f).coerceAtLeast(1.2f) }

    /**
     * The pad counts as pressed only while its group is visible, so a hidden pad cannot keep
     * firing or aiming.
     */
    private fun isShootButtonActuallyPressed(): Boolean =
        rightDownButtons.shootPadGroup.isVisible && rightDownButtons.shootJoyPressed

    /**
     * Runs every frame. Shows the tracked quest's title and progress lines, or hides the panel
     * when no quest is tracked, there is no hero or the hero no longer holds the quest; in that
     * last case the tracked id is reset to −1.
     */
    private fun refreshQuestTrackPanel() {
        val qid = gameState.hudTrackedQuestId
        val hero = gameState.hero
        if (qid <= 0 || hero == null || !hero.quests.contains(qid)) {
            questTrackPanel.isVisible = false
            if (qid > 0 && hero != null && !hero.quests.contains(qid)) gameState.hudTrackedQuestId = -1
            return
        }
        // Quest 500 takes its title from QuestProgressLines, with a fixed text when blank; other
        // quests read 'title' from quests/quest<id>.json, using a numbered fallback when the file
        // is missing or parsing throws.
        val title = if (qid == 500) {
            QuestProgressLines.barBountyTitle(hero).ifBlank { "Помощь бару" }
        } else {
            try {
                val f = Gdx.files.internal("quests/quest$qid.json")
                if (f.exists()) JsonReader().parse(f).getString("title", "Задание") else "Задание #$qid"
            } catch (_: Exception) {
                "Задание #$qid"
            }
        }
        questTrackTitleLabel.setText(title)
        val lines = QuestProgressLines.buildQuestProgressLines(qid, hero)
        // With no progress lines a pointer to the PDA quest list is shown; otherwise each line
        // goes through QuestTrackBodyText and they are joined one per line.
        val body = when {
            lines.isEmpty() -> "Откройте ПДА → Задания для целей."
            else -> lines.joinToString("\n", transform = QuestTrackBodyText)
        }
        questTrackBodyLabel.setText(body)
        questTrackPanel.pack()
        questTrackPanel.isVisible = true
    }

    /**
     * Per-frame driver that must run before draw. It handles firing and reloading first, then acts
     * the stage, then tutorial, popups, rewards, bars and ammo, then either the death overlay
     * (returning early) or buttons, dialogs, movement, stash cast and minimap.
     */
    fun act(delta: Float) {
        // Without a hero the whole method, stage.act included, is skipped, so no HUD actor or
        // action advances until a hero exists.
        val hero = gameState.hero ?: return
        val heroObject = gameState.remoteObjectProcessor.getObject(hero.playerId)

        val pl = heroObject as? Player

        // Во время устранения заклинивания сбрасываем удержание огня.
        if (pl?.currentState is Player.State.Unjamming && (shootHeld || pcShootHeld)) {
            // While clearing a jam all hold state is dropped, so fire must be pressed again
            // afterwards.
            shootHeld = false
            pcShootHeld = false
            shootHoldDuration = 0f
            shootHoldAcc = 0f
            sentFirstShotThisHold = false
        }

        // Runs before wasShootHeld is read, so releasing the right button this frame is already
        // reflected in shootHeld.
        handlePcShootInput(hero, pl)
        val inSafeZone = pl != null && isClientSafeZone(gameState.currentMapId, pl.x, pl.y)
        val wasShootHeld = shootHeld
        val mobileShootPressed = isShootButtonActuallyPressed()
        val joyOffset01 = rightDownButtons.shootJoyOffsetLen01
        // Мобильный огонь: джойстик стрельбы нужно удерживать за дедзоной FIRE_START_HOLD_SEC секунд.
        val FIRE_START_OFFSET_DEADZONE = 0.82f
        // Touch firing starts only after the pad's stick has stayed at 0.82 or more of its radius
        // for 0.30 s. Example: held at 0.9 for 0.1 s shows a third of the charge bar; dropping
        // below 0.82 at any moment restarts the timer from zero.
        val FIRE_START_HOLD_SEC = 0.30f
        if (mobileShootPressed && joyOffset01 >= FIRE_START_OFFSET_DEADZONE) {
            shootJoyDisplaceAcc += delta
        } else {
            // Если кнопка не зажата или джойстик в дедзоне, начинаем с нуля
            shootJoyDisplaceAcc = 0f
        }
        // Индикатор показывает прогресс удержания.
        rightDownButtons.setShootChargeProgress(
            if (mobileShootPressed) (shootJoyDisplaceAcc / FIRE_START_HOLD_SEC).coerceIn(0f, 1f) else 0f)
        val mobileCanFire = mobileShootPressed && shootJoyDisplaceAcc >= FIRE_START_HOLD_SEC
        val rawWantsFire = mobileCanFire || pcShootHeld
        // В безопасной зоне полностью блокируем стрельбу.
        val shouldFire = rawWantsFire && !inSafeZone
        // shootHeld is rewritten every frame from the live inputs and the isClientSafeZone check,
        // so setting it elsewhere only lasts until the next act.
        shootHeld = shouldFire
        if (inSafeZone) {
            shootJoyDisplaceAcc = 0f
            rightDownButtons.setShootChargeProgress(0f)
        }
        // The banner repeats at most every 2.2 s while fire is pressed inside such a zone.
        if (inSafeZone && (mobileShootPressed || pcShootHeld)) {
            val nowMs = System.currentTimeMillis()
            if (nowMs - lastSafeZoneShootHintMs >= 2200L) {
                lastSafeZoneShootHintMs = nowMs
                showMessage("Вы в безопасной зоне")
            }
        }
        // The hero is told to stay only on the first firing frame, with movement timers cleared,
        // so keyboard or touchpad movement restarts cleanly after firing ends.
        if (shootHeld) {
            if (!moveSuppressedByShoot) {
                moveSuppressedByShoot = true
                wasKeyboardMoving = false
                netSendAcc = 0f
                idleSendAcc = 0f
                hero.stay()
            }
        } else {
            moveSuppressedByShoot = false
        }
        // On the frame firing stops the hold timers reset, so the next press fires its first shot
        // immediately.
        if (!shouldFire && wasShootHeld) {
            shootHoldAcc = 0f
            shootHoldDuration = 0f
            sentFirstShotThisHold = false
        }

        // Прицеливание, пока зажата кнопка стрельбы
        hero.isAiming = mobileShootPressed || pcShootHeld

        // Aiming starts as soon as the pad is touched or the right button is held, before the 0.30
        // s fire threshold, so the player can aim without shooting.
        if (hero.isAiming) {
            // Тач-прицел: в приоритете текущий вектор мобильной кнопки, затем последнее валидное
            // направление мобильного прицела (удержание курса), затем сервер/rawAim.
            val touchAim = if (mobileShootPressed)
                // Touch aim prefers the pad's current angle, then the last pad angle, then the
                // hero's raw aim, then the player's facing.
                rightDownButtons.shootJoyAimRad ?: lastShootPadAimRad ?: hero.rawAimDirectionRad ?: pl?.direction
            else null
            // Без мобильной кнопки на ПК курс берём из мыши.
            val mouseAim = if (pcShootHeld && !mobileShootPressed) mouseAimDirectionRad(pl) else null
            // With the pad untouched, the right mouse button aims at the cursor; when both angles
            // are null updateAimDirection falls back to auto-targeting.
            updateAimDirection(hero, touchAim ?: mouseAim)
        } else {
            // Not aiming clears both aim angles and the remembered pad angle.
            hero.aimDirectionRad = null
            hero.rawAimDirectionRad = null
            softAimLockedTargetId = null
            lastShootPadAimRad = null
            // While not aiming with a gun, the nearest valid target within gun range becomes
            // targetShootId; range is dalnostrel plus weaponRangeBonus clamped to 50..1590, e.g.
            // 400 + 50 = 450.
            if (!isHeroDeadClient() && hero.inventory.gun != null && pl != null) {
                // Автовыбор ближайшей цели в пределах дальности оружия.
                val gun = hero.inventory.gun!!
                val range = (gun.template.dalnostrel + hero.weaponRangeBonus).toFloat().coerceIn(50f, 1590f)
                hero.targetShootId = pickNearestShootTargetId(hero, pl, range)
            } else {
                hero.targetShootId = null
            }
        }

        // При новом удержании стрельбы разрешаем немедленно выстрелить первый раз
        if (shootHeld && !wasShootHeld && !isHeroDeadClient()) {
            // Rising edge of firing: timers reset so the first shot goes out this frame.
            shootHoldAcc = 0f
            shootHoldDuration = 0f
            sentFirstShotThisHold = false
        }

        val heroGun = hero.inventory.gun
        // Shots are produced only while firing is requested, the hero is alive, not reloading, and
        // a gun is equipped.
        if (shootHeld && !isHeroDeadClient() && !(pl?.currentState is Player.State.Reloading) && heroGun != null) {
            // Если пользователь успел перезарядиться между кадрами, снимаем блокировку немедленно
            if (heroGun.bullets > 0) reloadRequestedForEmptyMag = false

            // Копим длительность удержания
            shootHoldDuration += delta

            // Pistols and machine guns fire follow-up shots from the start of the hold; other guns
            // wait for MIN_HOLD_FOR_AUTO_FIRE. The follow-up period is fireRate, at least 0.05 s
            // (20 shots per second).
            val isPistol = heroGun.template.gunType == "pistol"
            val isMachineGun = heroGun.template.gunType == "machine_gun"
            
            // Пистолет и пулемёт стреляют очередью сразу, остальное — после MIN_HOLD_FOR_AUTO_FIRE
            val allowFollowUpBurst = when {
                isPistol -> true
                isMachineGun -> true
                else -> shootHoldDuration >= MIN_HOLD_FOR_AUTO_FIRE
            }

            // "Скорость" = не минимальный cooldown, а интервал между ПОСЛЕДУЮЩИМИ выстрелами очереди.
            // первый выстрел стреляется сразу при нажатии (см. выше), а последующие выстрелы происходят с этой паузой.
            val period = heroGun.template.fireRate.coerceAtLeast(0.05f)

            // Если дельта большая (лаг/фриз), аккуратно нагоняем пропущенные выстрелы.
            // Делаем это максимум пару за кадр, чтобы машинка не "взрывалась".
            val maxShotsPerFrame = if (isMachineGun) 2 else 1

            // Первый выстрел при новом удержании — сразу
            if (!sentFirstShotThisHold) {
                // The first shot needs a loaded round; with an empty magazine
                // sentFirstShotThisHold stays false, so it is retried every frame while the reload
                // logic below runs.
                val gunNow = hero.inventory.gun
                if (gunNow != null && gunNow.bullets > 0) {
                    sendShotWithLocalAnim(hero, pl)
                    sentFirstShotThisHold = true
                    shootHoldAcc = 0f
                }
            } else {
                // Catch-up after a long frame: machine guns may send two shots per frame, other
                // guns one. Example: fireRate 0.1 s and a 0.25 s frame give a machine gun two
                // shots with 0.05 s left; a rifle sends one and carries 0.15 s.
                shootHoldAcc += delta
                // Следующие выстрелы очереди — только если allowFollowUpBurst
                if (allowFollowUpBurst) {
                    var shotsThisFrame = 0
                    while (shootHoldAcc >= period && shotsThisFrame < maxShotsPerFrame) {
                        shootHoldAcc -= period
                        shotsThisFrame++

                        val gun = hero.inventory.gun ?: break
                        if (gun.bullets > 0) {
                            sendShotWithLocalAnim(hero, pl)
                        } else {
                            // Магазин пуст — запрашиваем перезарядку
                            if (hero.hasAmmoForEquippedGun() && !reloadRequestedForEmptyMag) {
                                // An empty magazine met mid-burst requests one reload and marks
                                // firing to resume after it; the loop stops either way.
                                reloadRequestedForEmptyMag = true
                                hero.reload()
                                resumeFireAfterReload = true
                            }
                            break
                        }
                    }
                }
            }
        }

        // Если пользователь больше не удерживает кнопку стрельбы — отменяем авто-возобновление
        val wantsFireInput = isShootButtonActuallyPressed() || pcShootHeld
        // Releasing every fire input outside a reload cancels the pending resume; during a reload
        // the flag survives, so a hold that continues can still resume.
        if (!wantsFireInput && !(pl?.currentState is Player.State.Reloading)) {
            resumeFireAfterReload = false
        }

        // Если обойма пуста, а патронов достаточно — запускаем перезарядку и запоминаем,
        // что после завершения перезарядки нужно продолжить стрельбу, если кнопка всё ещё удержана
        if (heroGun != null && heroGun.bullets <= 0 && hero.hasAmmoForEquippedGun()) {
            // Starts a reload whenever the magazine is empty and spare ammo exists, even without a
            // fire input; reloadRequestedForEmptyMag keeps it from being sent every frame. Holding
            // fire during a running reload also arms the resume.
            if (!(pl?.currentState is Player.State.Reloading) && !reloadRequestedForEmptyMag) {
                reloadRequestedForEmptyMag = true
                hero.reload()
                resumeFireAfterReload = wantsFireInput || wasShootHeld
            } else if (pl?.currentState is Player.State.Reloading) {
                if (wantsFireInput) {
                    resumeFireAfterReload = true
                }
            }
        }

        // Автоматически снимаем блокировку повторной перезарядки, когда перезарядка закончилась
        if (!(pl?.currentState is Player.State.Reloading)) {
            // The guard clears once the player is out of Reloading and the magazine has rounds
            // again.
            val bullets = gameState.hero?.inventory?.gun?.bullets ?: 0
            if (bullets > 0) {
                reloadRequestedForEmptyMag = false
            }
        }

        // Запоминаем момент входа в перезарядку
        val reloadingNow = pl?.currentState is Player.State.Reloading
        // Records when Reloading started; the movement helpers treat a reload lasting 6000 ms or
        // longer as stuck and let movement through.
        if (reloadingNow) {
            if (reloadStateEnterMs == 0L) {
                reloadStateEnterMs = System.currentTimeMillis()
            }
        } else {
            reloadStateEnterMs = 0L
        }

        // При завершении перезарядки — автоматически продолжить стрельбу, если кнопка удержана и есть патроны
        if (wasReloadingLastFrame && !reloadingNow) {
            // On the frame a reload ends, fire resumes only if resume was armed, a fire input is
            // still held, the player is outside any isClientSafeZone area and the magazine has
            // rounds; the flag is cleared either way.
            val canResume = resumeFireAfterReload && (isShootButtonActuallyPressed() || pcShootHeld) && !inSafeZone
            if (canResume) {
                // Восстанавливаем кд и логику удержки, чтобы интуитивно продолжилось
                val g = hero.inventory.gun
                if ((g?.bullets ?: 0) > 0) {
                    shootHeld = true
                    shootHoldAcc = 0f
                    shootHoldDuration = 0f
                    sentFirstShotThisHold = false
                }
            }
            // После обработки сбрасываем флаг
            resumeFireAfterReload = false
        }

        wasReloadingLastFrame = reloadingNow

        // The stage and its actions advance here, after the firing logic;
        // MobileTextInputFix.afterStageAct runs right after and must stay paired with it.
        stage.act(delta)
        MobileTextInputFix.afterStageAct(stage)

        // Бег у игрока: по умолчанию обычная скорость, удержание Shift включает бег.
        val shiftHeld = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT)
        // Мёртвому флаг бега не обновляем
        if (!isHeroDeadClient()) hero.setShiftRunHeld(shiftHeld)

        // --- Обучение: обработка этапов (клиент) ---
        if (isTutorialMap()) {
            // The first frame on the tutorial map shows the movement tip; walking for 2 continuous
            // seconds then moves to step 1, and any frame spent not walking resets that timer.
            if (!tutorialStarted) {
                tutorialStarted = true
                tutorialStep = 0
                tutorialMoveAcc = 0f
                // Подсказка по движению через джойстик
                showTutorial("Для движения воспользуйтесь джойстиком в левой нижней части экрана.")
            }
            val heroPlayer = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
            if (tutorialStep == 0 && heroPlayer != null) {
                // Проверяем, что текущее состояние — движение
                if (heroPlayer.currentState is Player.State.Walk) {
                    tutorialMoveAcc += delta
                    if (tutorialMoveAcc >= 2.0f) {
                        tutorialStep = 1
                        showTutorial("Для открытия инвентаря, ПДА и т.д. воспользуйтесь кнопками справа вверху.\n"+
                            " Попробуйте открыть инвентарь.")
                    }
                } else {
                    tutorialMoveAcc = 0f
                }
            }
        }

        // Подсказки по квестам, выданным NPC в обучении
        if (isTutorialMap()) {
            val heroQ = gameState.hero
            if (heroQ != null) {
                // Подсказка про убийство зомби: показываем при появлении квеста с зомби
                val qActive = heroQ.quests.contains(tutorialQuestZombieId)
                // The shooting tip fires once per stay on the tutorial map, on the frame the
                // zombie quest appears.
                if (qActive && !tutorialQuestWasActive && !tutorialShootHintShown) {
                    showTutorial(tutorialShootText)
                    tutorialShootHintShown = true
                }
                tutorialQuestWasActive = qActive

                // Подсказка про снятие предметов с коробки: показываем при активном квесте предметов
                val itemsActive = heroQ.quests.contains(tutorialQuestItemsId)
                // The loot-box and MZA tips show once while their quests are held; leaving the map
                // clears all three flags so they can show again on return.
                if (itemsActive && !tutorialItemsHintShown) {
                    showTutorial(
                        "Чтобы залутать коробку, подойдите к ней вплотную и нажмите на кнопку подбора.\n" +
                                "Внутри можно найти разные предметы. Сейчас вас интересуют две трубки — заберите их из короба."
                    )
                    tutorialItemsHintShown = true
                }

                // Подсказка про МЗА и зарядку. Показываем при активном квесте с артефактами
                val artActive = heroQ.quests.contains(tutorialQuestArtId)
                if (artActive && !tutorialArtHintShown) {
                    showTutorial(
                        "МЗА помогает искать артефакты. Заряжается обычными батарейками: " +
                                "с одного стака списывается столько «заряда», сколько уходит в МЗА (до 100), " +
                                "но не больше числа батареек в стаке.\n" +
                                "Зарядить можно из быстрого слота (клик по МЗА) или из инвентаря: откройте карточку МЗА и нажмите «Зарядить».\n" +
                                "Экипируйте МЗА в быстрый слот и нажмите на него для зарядки. Цифры рядом с ним покажут заряд\n" +
                                "Каждая попытка подбора тратит заряд, будьте внимательнее при подборе. Когда МЗА увидит сигнал - он начнет мигать справа от быстрых слотов в маленьком окошке\n" +
                                "Нажмите на мигающую иконку и откроется окно подбора артефактов, нужно нажать в любом месте МЗА для того, чтобы остановить ползунок" +
                                "Нужно попать в зеленую зону для успешного подбора" +
                                "Слева за воротами на обучающей локации есть безопасное место, где можно отработать поиск."
                    )
                    tutorialArtHintShown = true
                }
            }
        } else {
            tutorialQuestWasActive = false
            tutorialShootHintShown = false
            tutorialItemsHintShown = false
            tutorialArtHintShown = false
        }

        // Разбор очереди pending-поп-апов по мере поступления с сервера
        // Событийный подход: просто вытаскиваем события
        while (true) {
            // Drains every queued popup this frame and routes each to the matching NewItemMessage
            // window.
            val popup = gameState.hudPopups.poll() ?: break
            when (popup) {
                is GameState.HudPopup.Exp -> newItemMessage.setExpWindow(popup.branchId, popup.amount)
                is GameState.HudPopup.Achievement -> newItemMessage.setAchievementWindow(popup.name)
                is GameState.HudPopup.Info -> newItemMessage.setInfoWindow(popup.text)
                is GameState.HudPopup.Repa -> newItemMessage.setRepaWindow(popup.amount)
                is GameState.HudPopup.BarBountyQuest ->
                    newItemMessage.setBarBountyQuestWindow(popup.subtitle)
                is GameState.HudPopup.StashSpawn -> newItemMessage.setStashSpawnWindow(popup.text)
                is GameState.HudPopup.StashFound -> newItemMessage.setStashFoundWindow(popup.text)
                is GameState.HudPopup.StashExpired -> newItemMessage.setStashExpiredWindow(popup.text)
            }
        }

        // A single pending banner text from gameState is shown once and cleared.
        gameState.pendingHudMessage?.let { msg ->
            showMessage(msg)
            gameState.pendingHudMessage = null
        }

        // Обновляем HUD из текущего состояния
        updateGameTimeLabel()
        // Флаг готовности наград по уровням
        run {
            val hc = gameState.hero
            if (hc != null) {
                // Each reward index whose level threshold is met and not yet claimed is announced
                // once per HUD instance through levelRewardAnnounced; the Info popup is queued
                // after this frame's drain, so it appears on the next frame. Example: at level 12
                // indexes 0 and 1 qualify.
                for (i in levelRewardReq.indices) {
                    if (hc.level >= levelRewardReq[i] && !hc.levelRewardsClaimed.contains(i)) {
                        if (levelRewardAnnounced.add(i)) {
                            // Событийный поп-ап через окно "Новый предмет"
                            gameState.hudPopups.add(GameState.HudPopup.Info("Доступна награда"))
                        }
                    }
                }
            }
        }
        playerHudLeftTop.updateFromGame(delta)
        refreshQuestTrackPanel()

        // --- Обновляем нижний индикатор патронов из текущего оружия ---
        val g = gameState.hero?.inventory?.gun
        // The ammo indicator shows bullets in the magazine over total spare ammo, e.g. '7/45'; a
        // failing icon lookup keeps the previous icon.
        if (g == null) {
            ammoGroupBottom.isVisible = false
        } else {
            ammoGroupBottom.isVisible = true
            // Иконка текущего оружия
            try {
                ammoIconBottom.drawable = ItemsRepo.getImage(g.template.typeItem).drawable
            } catch (_: Exception) {}
            val amountText = gameState.hero!!.totalAmmoCountForEquippedGun()
            ammoLabelBottom.setText("${g.bullets}/${amountText}")
        }

        // Death overlay countdown (5/10 sec)
        if (isHeroDeadClient()) {
            // While dead, every frame closes dialogs and the stash cast and pulls the overlay to
            // the front, so nothing opened during death stays visible.
            closeAllBlockingDialogsWhenDead()
            deathOverlay.toFront()
            // The first dead frame stamps the start time and unlocks the choice buttons for this
            // death.
            if (!deadLastFrame) {
                deathStartedAtMs = System.currentTimeMillis()
                deathWaitHelpStartedAtMs = 0L
                deathChoiceLocked = false
            }
            deadLastFrame = true

            // Reload and action buttons are hidden while dead.
            rightDownButtons.setReloadButtonIsVisible(false)
            rightDownButtons.setActionButtonState(RightDownPanel.ActionButtonState.None)

            deathOverlay.isVisible = true

            val hero = gameState.hero
            // The countdown is 5 s with premium, otherwise 10. Example: 7.4 s after death without
            // premium, elapsed is 7, so 3 remains, the ring shows 0.3 and the label starts
            // pulsing.
            val total = if (hero?.premiumActive == true) 5 else 10
            val elapsed = ((System.currentTimeMillis() - deathStartedAtMs) / 1000L).toInt()
            val left = (total - elapsed).coerceAtLeast(0)
            // While the player is marked as waiting for help, a separate 30 s countdown runs from
            // the first such frame and both choice buttons stay hidden.
            val waitingHelp = pl?.waitingForHelp == true
            if (waitingHelp) {
                if (deathWaitHelpStartedAtMs == 0L) deathWaitHelpStartedAtMs = System.currentTimeMillis()
                val helpElapsed = ((System.currentTimeMillis() - deathWaitHelpStartedAtMs) / 1000L).toInt()
                val helpLeft = (30 - helpElapsed).coerceAtLeast(0)
                deathTitleLabel?.setText("Ожидаем помощи")
                deathCountdownLabel?.setText(helpLeft.toString())
                (deathCountdownRing as? DeathCountdownRingActor)?.progress01 = (helpLeft / 30f).coerceIn(0f, 1f)
                // At 3 seconds or less the label scale swings by ±0.16 with a period of about 754
                // ms (2π × 120 ms).
                deathCountdownLabel?.setFontScale(if (helpLeft <= 3) 1f + (kotlin.math.sin(System.currentTimeMillis() / 120.0) * 0.16f).toFloat() else 1f)
                deathRespawnBtn?.isVisible = false
                deathWaitHelpBtn?.isVisible = false
            } else {
                deathTitleLabel?.setText("Ожидание возрождения")
                deathCountdownLabel?.setText(left.toString())
                (deathCountdownRing as? DeathCountdownRingActor)?.progress01 = (left.toFloat() / total).coerceIn(0f, 1f)
                deathCountdownLabel?.setFontScale(if (left <= 3) 1f + (kotlin.math.sin(System.currentTimeMillis() / 120.0) * 0.16f).toFloat() else 1f)
                // The buttons appear only when the countdown reaches 0 and no choice has been
                // locked for this death.
                val canChoose = left <= 0 && !deathChoiceLocked
                deathRespawnBtn?.isVisible = canChoose
                deathRespawnBtn?.isDisabled = !canChoose
                deathWaitHelpBtn?.isVisible = canChoose
                deathWaitHelpBtn?.isDisabled = !canChoose
            }


            // Блок ожидания работает независимо от действий смерти: клавиши/камера/интеракции ниже не доходят.
            setMiniMapVisible(false)

            // The early return skips everything below, movement, stash cast and updateMiniMapHud
            // included, which is why the minimap is hidden explicitly just above.
            return
        } else {
            // Alive again: the overlay hides and the death state resets, so the next death starts
            // fresh.
            deadLastFrame = false
            deathOverlay.isVisible = false
            deathWaitHelpStartedAtMs = 0L
            deathChoiceLocked = false
            maybeShowReviveHint(pl)
        }

        // Кнопка благословений: видна, если есть активный раунд (включая повторный через клик)
        rightTopButtons.setBlessingVisible(gameState.blessingOfferRoundId > 0 || blessingRoundIdActive > 0)
        // The blessing button blinks while an offer or active round exists and the overlay is
        // closed.
        rightTopButtons.setBlessingBlink((gameState.blessingOfferRoundId > 0 || blessingRoundIdActive > 0) && !blessingOverlay.isVisible)

        // Кнопка наград по уровням: видна если есть хоть одна доступная и неполученная награда
        run {
            val h = gameState.hero
            // These thresholds and indexes repeat levelRewardReq; changing one list needs the
            // other changed too.
            val reward = h != null && (
                (h.level >= 5  && !h.levelRewardsClaimed.contains(0)) ||
                (h.level >= 10 && !h.levelRewardsClaimed.contains(1)) ||
                (h.level >= 15 && !h.levelRewardsClaimed.contains(2)) ||
                (h.level >= 20 && !h.levelRewardsClaimed.contains(3)) ||
                (h.level >= 30 && !h.levelRewardsClaimed.contains(4)) ||
                (h.level >= 50 && !h.levelRewardsClaimed.contains(5)) ||
                (h.level >= 70 && !h.levelRewardsClaimed.contains(6)) ||
                (h.level >= 100&& !h.levelRewardsClaimed.contains(7))
            )
            rightTopButtons.setLevelRewardsVisible(reward)
        }

        // Админ-панель: видна только игрокам с именами администраторов
        run {
            val hero = gameState.hero
            val player = hero?.let { gameState.remoteObjectProcessor.getObject(it.playerId) as? Player }
            // Same two-name check as the admin button callback.
            val isAdmin = player?.let { it.name.equals("Admin", ignoreCase = true) || it.name.equals("Orwin", ignoreCase = true) } == true
            rightTopButtons.setAdminPanelVisible(isAdmin)
        }

        // Inline-окно запроса обмена
        if (gameState.exchangeRequestPending && gameState.exchangeRequestId > 0) {
            // The incoming-exchange window opens only when it is not already on stage, and the
            // pending flag is cleared only once it is shown, so a request waits while the window
            // is up.
            if (exchangeRequestDialog.stage == null) {
                exchangeRequestDialog.setWindow(gameState.exchangeRequestPlayerName)
                exchangeRequestDialog.show(stage)
                gameState.exchangeRequestPending = false
            }
        }
        // Приглашение в отряд
        if (gameState.squadInvitePending && squadInviteDialog.stage == null) {
            // Squad invites work the same way: shown once, then the pending flag clears.
            squadInviteDialog.setWindow(gameState.squadInviteFromName)
            squadInviteDialog.show(stage)
            gameState.squadInvitePending = false
        }
        // Панель отряда
        squadPanel.isVisible = gameState.squadMemberIds.isNotEmpty()
        // The squad panel refreshes only while visible.
        if (squadPanel.isVisible) squadPanel.refresh()
        // An exchange session flagged for opening is shown once; the window closes itself below
        // when gameState.exchange becomes null.
        if (gameState.exchangeOpenPending && exchangeDialog.stage == null) {
            exchangeDialog.show(stage)
            gameState.exchangeOpenPending = false
        }
        // Автоматически закрываем окно обмена, если сессии больше нет
        if (exchangeDialog.stage != null && gameState.exchange == null) {
            exchangeDialog.hide()
        }


        
        // Управление — если не ведём удержанный огонь и не заблокировано прицелом
        var keyboardCtrl = false
        // Movement input is skipped while firing. Aiming without firing stops the hero once;
        // otherwise the keyboard runs first and the touchpad only when keyboardControl returns
        // false.
        if (!shootHeld) {
            if (hero.isAiming) {
                if (!moveSuppressedByAim) {
                    moveSuppressedByAim = true
                    wasKeyboardMoving = false
                    netSendAcc = 0f
                    idleSendAcc = 0f
                    hero.stay()
                }
            } else {
                moveSuppressedByAim = false
                // Клавиатура — в приоритете
                keyboardCtrl = keyboardControl(delta)
                // Джойстик — если клавиатура не двигала
                if (!keyboardCtrl) {
                    joypadControl(delta)
                }
            }
        }

        // Если открыт прогресс каста стэша — проверяем отмену или завершение
        if (stashCastActive) {
            // The cast ends when the target is gone or is no longer a box, or when the Player
            // object is missing.
            val remote = gameState.remoteObjectProcessor.getObject(stashCastTargetId)
            val heroPlayer2 = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
            if (remote !is StashBox && remote !is SpawnerLootBox || heroPlayer2 == null) {
                cancelStashOpenCast()
            } else {
                val dx = heroPlayer2.x - remote.x
                val dy = heroPlayer2.y - remote.y
                val dist2 = dx*dx + dy*dy
                // Прерываем каст, если игрок отошёл, умер или не может продолжать.
                val cantContinue = dist2 > (140f*140f) || isHeroDeadClient() || !canContinueStashCast(heroPlayer2)
                // It is also cancelled beyond 140 units (19600 squared), on death, or when
                // canContinueStashCast fails.
                if (cantContinue) {
                    cancelStashOpenCast()
                } else {
                    // Example: with the 2 s duration, 1.5 s gives a bar value of 0.75.
                    stashCastAcc += delta
                    val t = (stashCastAcc / stashCastDuration).coerceIn(0f, 1f)
                    stashCastBar.setValue(t)
                    if (t >= 1f) {
                        // The id is copied before cancelStashOpenCast resets stashCastTargetId to
                        // 0, and the open request is sent with the copy.
                        val id = stashCastTargetId
                        cancelStashOpenCast()
                        // теперь завершаем: открываем стэш
                        gameState.connection.send(OpenWorldStashRequestBin(id))
                    }
                }
            }
        }

        // Кнопка перезарядки — показываем только если есть оружие и нет полной обоймы
        if (hero.inventory.gun != null && hero.inventory.gun!!.bullets < hero.inventory.gun!!.template.oboima) {
            // The reload button shows only with a gun whose magazine holds fewer rounds than its
            // capacity oboima.
            rightDownButtons.setReloadButtonIsVisible(true)
        } else {
            rightDownButtons.setReloadButtonIsVisible(false)
        }

        // Зона синтеза
        val inSynthesis = pl?.x ?: 0f in 15300f..15850f && pl?.y ?: 0f in 130f..511f&&
            Math.hypot((pl!!.x - 15505.0).toDouble(), (pl!!.y - 482.0).toDouble()) <= 50

        // The synthesis point is at (15505, 482) with a 50-unit radius inside its box;
        // keyboardControl checks the same spot for the E key.
        gameState.inSynthesisZone = inSynthesis
        refreshWorkbenchZone(pl)
        val inWorkbench = gameState.inWorkbenchZone
        // Action button priority: a pickable item first, then the synthesis zone, the workbench
        // zone, a dialog target (Synthesis for a dead other player, so the button can revive), Sit
        // while idle, else none.
        if (hero.targetItemId != null) {
            // Взятие предмета имеет приоритет над любыми окнами действий
            rightDownButtons.setActionButtonState(RightDownPanel.ActionButtonState.Take)
        } else {
            if (inSynthesis) {
                // Синтез — независимо от наличия таргета на объект диалога
                rightDownButtons.setActionButtonState(RightDownPanel.ActionButtonState.Synthesis)
            } else if (inWorkbench) {
                rightDownButtons.setActionButtonState(RightDownPanel.ActionButtonState.Workbench)
            } else {
                if (hero.targetDialogMapObject != null) {
                    // Мёртвый чужой игрок — кнопка Synthesis, иначе — кнопка разговора
                    val targetPlayer = hero.targetDialogMapObject as? Player
                    if (targetPlayer != null && targetPlayer.id != hero.playerId && targetPlayer.currentState is Player.State.Dead) {
                        rightDownButtons.setActionButtonState(RightDownPanel.ActionButtonState.Synthesis)
                    } else {
                        rightDownButtons.setActionButtonState(RightDownPanel.ActionButtonState.Talk)
                    }

                } else {
                    // Таргета нет — в покое кнопка Сесть
                    if (pl?.currentState is Player.State.IDLE) {
                        rightDownButtons.setActionButtonState(RightDownPanel.ActionButtonState.Sit)
                    } else {
                        rightDownButtons.setActionButtonState(RightDownPanel.ActionButtonState.None)
                    }
                }
            }
        }


        // Обновляем окна HUD
        if (npcDialog.stage == null) npcDialog.act(delta)
        // Dialogs on the stage are already acted by stage.act; these calls keep hidden ones acting
        // as well, and none is acted twice.
        if (tradeDialog.stage == null) tradeDialog.act(delta)
        if (inventory.stage == null) inventory.act(delta)
        if (exchangeDialog.stage == null) exchangeDialog.act(delta)

        if (synthesisDialog.stage == null) synthesisDialog.act(delta)
        if (chargeDialog.stage == null) chargeDialog.act(delta)
        if (postalDialog.stage == null) postalDialog.act(delta)
        if (newItemMessage.stage == null) newItemMessage.act(delta)
        if (fastUseParentTable.stage == null) fastUseParentTable.act(delta)
        if (shortMessage.stage == null) shortMessage.act(delta)
        // Runs only while alive, because the death branch returns earlier.
        updateMiniMapHud()
    }

    /**
     * Aiming cancels the cast; only the IDLE and Sitting states let it continue, so walking,
     * running or shooting ends it.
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
     * Can be called when no cast is running; act's death branch calls it every frame.
     */
    private fun cancelStashOpenCast() {
        stashCastActive = false
        stashCastAcc = 0f
        stashCastTargetId = 0
        stashCastBar.value = 0f
        stashCastWidget.isVisible = false
    }

    private fun startStashOpenCast(stashId: Int) {
        // A second start while a cast runs is ignored.
        if (stashCastActive) return
        val obj = gameState.remoteObjectProcessor.getObject(stashId)
        stashCastActive = true
        stashCastAcc = 0f
        stashCastTargetId = stashId
        stashCastLabel.setText(if (obj is SpawnerLootBox) "ОТКРЫВАЮ КОРОБ" else "ОТКРЫВАЮ ТАЙНИК")
        // x 480 centres the 320-wide widget on the 1280-wide root: (1280 − 320) / 2 = 480.
        stashCastWidget.setPosition(480f, 112f)
        stashCastBar.value = 0f
        stashCastWidget.isVisible = true
        // addActor moves the widget to the end of uiRoot's children on each start, so it draws
        // above the actors added earlier.
        uiRoot.addActor(stashCastWidget)
    }

    fun draw() {
        // apply(true) restores the HUD's GL viewport and centres its camera before drawing, since
        // other rendering may have changed them.
        viewport.apply(true)
        stage.draw()
    }

    fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
    }

    fun resize(width: Int, height: Int) {
        // The viewport is updated with camera centring; uiRoot stays unscaled at the origin, so
        // HUD layout remains in virtual units.
        viewport.update(width, height, true)
        viewport.apply(true)

        uiRoot.setPosition(0f, 0f)
        uiRoot.setScale(1f)

        // Places the minimap 20 units from the left and top edges: a frame size of 200 gives y =
        // 720 - 220 = 500.
        miniMapGroup.setPosition(20f, 720f - (miniMapFrameSize + 20f))

        // The minimap line above lands at y = 720 − 200 = 520 with the 180-unit frame, the same
        // place setupMiniMapHud uses.
        playerHudLeftTop.relayout()

        // Масштабируем панели через scaleX/Y, не увеличивая их больше 1.
        val topS = MobileUi.topRightHudScale()
        // Unlike init, resize never scales a panel above 1: a returned scale of 1.3 becomes 1,
        // while 0.8 stays 0.8.
        if (topS < 1f) rightTopButtons.setScale(topS) else rightTopButtons.setScale(1f)

        val slotS = MobileUi.fastSlotsScale()
        if (slotS < 1f) fastUseGroup.setScale(slotS) else fastUseGroup.setScale(1f)

        val mapS = MobileUi.minimapScale()
        if (mapS < 1f) miniMapGroup.setScale(mapS) else miniMapGroup.setScale(1f)

        // Джойстик масштабируем через bounds, а не через scale.
        val joyS = MobileUi.rightHudScale()
        // The touchpad is resized through its bounds, which moves and enlarges the box itself:
        // scale 1.5 gives (36, 36, 360, 360).
        touchpad?.setBounds(24f * joyS, 24f * joyS, 240f * joyS, 240f * joyS)
    }

    /**
     * Cancels the stash cast, closes the chat input and blessing overlay, hides the tip dialog and
     * every listed dialog currently on the stage; the admin panel is checked with isVisible
     * instead.
     */
    private fun closeAllBlockingDialogsWhenDead() {
        cancelStashOpenCast()
        if (chat.onWriting) chat.onOffChat()
        blessingOverlay.isVisible = false
        tutorialDialog?.takeIf { it.stage != null }?.hide()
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
        if (adminPanelDialog.isVisible()) adminPanelDialog.hide()
    }

    private fun isHeroDeadClient(): Boolean {
        val hero = gameState.hero ?: return false
        val p = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: return false
        // Treats the hero as alive when the hero or its Player object is missing; dead means the
        // Dead state or life at or below 0.
        return p.currentState is Player.State.Dead || p.life.life <= 0f
    }

    /**
     * Builds the dimmed full-screen death layer once, through the lazy deathOverlay, and fills the
     * label, ring and button references that act updates every frame.
     */
    private fun buildDeathOverlay(): Table {
        val root = Table()
        root.setFillParent(true)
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

        // The 78-unit ring and a centred label wrapper are stacked in an 86×86 cell, so the number
        // sits in the middle of the ring.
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
        // Both buttons start hidden and act reveals them when the countdown ends; a click hands
        // the choice to the hero together with a handler that receives the result.
        deathRespawnBtn = TextButton("На респ", skin).apply {
            isVisible = false
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    val h = gameState.hero ?: return
                    h.deadRespawnNow(HudDeathChoiceHandler(this@Hud))
                }
            })
        }
        deathWaitHelpBtn = TextButton("Ждать помощи", skin).apply {
            isVisible = false
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    val h = gameState.hero ?: return
                    h.deadWaitHelp(HudDeathHelpHandler(this@Hud))
                }
            })
        }
        btnRow.add(deathRespawnBtn).width(140f).height(42f)
        btnRow.add(deathWaitHelpBtn).width(170f).height(42f)

        // An empty growing row above the buttons pushes them to the bottom of the window.
        win.add(Table()).growY().row()
        win.add(btnRow).center().padTop(6f).padBottom(2f).row()

        root.add(win).expand().center()
        return root
    }

    /**
     * Builds the blessing layer once, through the lazy blessingOverlay: a title, a subtitle, six
     * cards in two rows of three and a hidden close button.
     */
    private fun buildBlessingOverlay(): Table {
        val overlay = Table().apply {
            setFillParent(true)
            background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0.78f))
            isVisible = false
        }

        val win = Table(skin).apply {
            background = DrawUtils.generateDrawableColor(Color(0.1f, 0.09f, 0.08f, 0.98f))
            pad(20f)
            defaults().pad(6f)
        }
        win.add(Label("Благословение зоны", skin).apply {
            color = Color(0.98f, 0.95f, 0.8f, 1f)
            setFontScale(1.15f)
        }).center().colspan(3).row()
        win.add(Label("Выберите одно из 6 окон", skin).apply { color = Color(0.82f, 0.82f, 0.84f, 1f) }).center().colspan(3).row()

        val cards = ArrayList<TextButton>(6)
        for (i in 0 until 6) {
            val b = TextButton("?", skin).apply {
                color = Color(0.22f, 0.22f, 0.24f, 1f)
                // Cards are transformable with a centred origin so the reveal animation can squash
                // them horizontally about their middle.
                isTransform = true
                setOrigin(1) // Align.center
            }
            renderBlessingCardHidden(b)
            b.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Clicks are ignored after a successful reveal; otherwise the pick for this
                    // card's index is sent with the active round id.
                    if (blessingRevealDone) return
                    val hero = gameState.hero ?: return
                    hero.pickBlessing(blessingRoundIdActive, i, HudBlessingPickHandler(this@Hud))
                }
            })
            cards.add(b)
            win.add(b).width(120f).height(84f)
            // A row break follows the third and sixth cards.
            if ((i + 1) % 3 == 0) win.row()
        }

        val close = TextButton("Закрыть", skin).apply { isVisible = false }
        close.addListener(HudBlessingOverlayClick(overlay, this))
        blessingCloseBtn = close
        win.add(close).center().colspan(3).padTop(10f).row()

        blessingCards = cards
        overlay.add(win).expand().center()
        return overlay
    }

    fun onBlessingPickResult(resp: com.belvofen.pzoprotocol.rewards.BlessingPickResponseBin) {
        // A non-zero code shows a message (3 means no inventory room) and leaves the cards face
        // down and clickable.
        if (resp.code != 0) {
            val msg = when (resp.code) {
                3 -> "Недостаточно места в инвентаре"
                else -> "Благословение недоступно"
            }
            showMessage(msg)
            return
        }
        // Success: every card is disabled and flips in turn, card i starting after 0.06·i s:
        // squash to 5% width in 0.08 s, swap in the reward face, widen back in 0.12 s. The sixth
        // card starts at 0.30 s and ends at 0.50 s.
        blessingRevealDone = true
        val rewards = resp.rewards
        for (i in blessingCards.indices) {
            val c = blessingCards[i]
            // clearActions stops any earlier flip still running on the card.
            c.clearActions()
            c.isDisabled = true
            c.addAction(
                Actions.sequence(
                    Actions.delay(0.06f * i),
                    Actions.scaleTo(0.05f, 1f, 0.08f),
                    Actions.run {
                        revealBlessingCard(c, rewards, i, resp)
                    },
                    Actions.scaleTo(1f, 1f, 0.12f),
                )
            )
        }
        // The close button appears at once, before the flips finish.
        blessingCloseBtn?.isVisible = true
    }

    /**
     * Reward codes 1..3 have names; any other code, including a missing reward, reads as empty.
     */
    private fun blessingRewardLabel(code: Int): String = when (code) {
        1 -> "Премиум 15 мин"
        2 -> "Рем. набор брони"
        3 -> "Рем. набор оружия"
        else -> "Пусто"
    }

    /**
     * Tries each type code in order and returns the first image ItemsRepo delivers without
     * throwing; null when all fail.
     */
    private fun safeItemDrawable(vararg typeCodes: String): Drawable? {
        typeCodes.forEach { tc ->
            try {
                return ItemsRepo.getImage(tc).drawable
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun blessingRewardDrawable(code: Int): Drawable? = when (code) {
        // Code 1 uses the blessing icon only when its file exists, loading the texture on first
        // use; codes 2 and 3 use item images.
        1 -> if (Gdx.files.internal("ui/blessing_zone_icon.png").exists()) TextureRegionDrawable(TextureRegion(blessingZoneIconTex)) else null
        2 -> safeItemDrawable("item_arm_rem")
        3 -> safeItemDrawable("item_repair_guns")
        else -> null
    }

    private fun renderBlessingCardHidden(card: TextButton) {
        // clearChildren also removes the TextButton's own text label, so only the '?' label shows;
        // this runs when a card is built and each time the overlay reopens.
        card.clearChildren()
        card.setColor(0.22f, 0.22f, 0.24f, 1f)
        card.add(Label("?", skin).apply {
            color = Color(0.9f, 0.9f, 0.92f, 1f)
            setFontScale(1.4f)
            setAlignment(1)
        }).center()
    }

    private fun renderBlessingCardReveal(card: TextButton, rewardCode: Int) {
        card.clearChildren()
        val content = Table(skin).apply { defaults().pad(2f) }
        // A reward face is a 36×36 icon when one resolves, then the reward name wrapped to 96
        // units.
        val d = blessingRewardDrawable(rewardCode)
        if (d != null) {
            content.add(Image(d).apply { setScaling(Scaling.fit) }).size(36f, 36f).center().row()
        }
        content.add(Label(blessingRewardLabel(rewardCode), skin).apply {
            color = Color(0.92f, 0.92f, 0.94f, 1f)
            setWrap(true)
            setAlignment(1)
        }).width(96f).center().row()
        card.add(content).expand().center()
    }

	fun onLevelRewardClaimResult(resp: LevelRewardClaimResponseBin) {
		// Claim result codes map to banners: 0 received, 2 already claimed, 3 level too low, 4 no
		// inventory room; any other code gets a general failure text.
		val msg = when (resp.code) {
			0 -> "Награда получена"
			2 -> "Награда уже получена"
			3 -> "Недостаточный уровень"
			4 -> "Недостаточно места в инвентаре"
			else -> "Не удалось получить награду"
		}
		showMessage(msg)
	}

	private fun showReviveConfirmDialog(target: Player) {
		// A new Dialog is built for every request; only the yes button, whose result is true,
		// sends the revive for the target's id, with ReviveResultHandler receiving the answer.
		val dialog = object : Dialog("Помочь сталкеру?", skin) {
			override fun result(obj: Any?) {
				if (obj != true) return
				val hero = gameState.hero ?: return
				hero.revivePlayer(target.id, ReviveResultHandler(this@Hud))
			}
		}
		val t = dialog.contentTable
		t.clearChildren()
		t.defaults().pad(6f)
		t.add(Label("Будет использовано:", skin).apply { color = Color(0.92f, 0.92f, 0.94f, 1f) }).center().row()
		val resRow = Table(skin)
		resRow.add(Image(ItemsRepo.getImage("item_medicine_chest").drawable)).size(34f, 34f).padRight(6f)
		resRow.add(Label("Обычная аптечка x3", skin).apply { color = Color(0.98f, 0.9f, 0.72f, 1f) })
		t.add(resRow).center().row()
		dialog.button(TextButton("Да", skin), true)
		dialog.button(TextButton("Нет", skin), false)
		dialog.show(stage)
	}

	/**
	 * Finds the nearest other dead player waiting for help within 200 units (40000 squared); the
	 * banner repeats for a new target or after 15 s, so the same target seen 10 s after the last
	 * banner gets none, and at 16 s gets one.
	 */
	private fun maybeShowReviveHint(heroPlayer: Player?) {
		if (heroPlayer == null) return
		if (isHeroDeadClient()) return
		val now = System.currentTimeMillis()
		var nearest: Player? = null
		var nearestD2 = Float.MAX_VALUE
		for (obj in gameState.remoteObjectProcessor.activeRemoteControllers.values) {
			val pl = obj as? Player ?: continue
			if (pl.id == heroPlayer.id) continue
			if (pl.currentState !is Player.State.Dead) continue
			if (!pl.waitingForHelp) continue
			val dx = pl.x - heroPlayer.x
			val dy = pl.y - heroPlayer.y
			val d2 = dx * dx + dy * dy
			if (d2 <= 200f * 200f && d2 < nearestD2) {
				nearestD2 = d2
				nearest = pl
			}
		}
		val target = nearest ?: return
		if (target.id != lastReviveHintTargetId || now - lastReviveHintAtMs > 15_000L) {
			lastReviveHintTargetId = target.id
			lastReviveHintAtMs = now
			showMessage("Рядом сталкер ждёт помощи")
		}
	}

	private fun stopAllHeroInput() {
		// Clearing the stored direction keeps the next deadzone frame in joypadControl from
		// sending a second stay immediately.
		lastState.rad = null
		gameState.hero?.stay()
	}

	private fun isChatBlockingKeyboard(): Boolean {
		if (chat.onWriting) return true
		// Any focused TextField, in a dialog as well as in chat, blocks game keys.
		return stage.keyboardFocus is TextField
	}

	private fun pickNearestShootTargetId(hero: com.belvofen.pzocore.entities.Hero, pl: com.belvofen.pzocore.mapobjects.units.Player, range: Float): Int? {
		// Shared holders so the per-candidate check can update the running best
		val best = Ref.ObjectRef<MapObject?>()
		// The Ref holders let considerNearestShootTarget update the running best from each loop;
		// remote objects are checked before local ones, and on equal distance the first one found
		// stays.
		val bestDist = Ref.FloatRef()
		bestDist.element = Float.MAX_VALUE

		for (other in gameState.remoteObjectProcessor.activeRemoteControllers.values) {
			considerNearestShootTarget(hero, pl, range, bestDist, best, other)
		}
		for (other in gameState.activeLocalControllers.values) {
			considerNearestShootTarget(hero, pl, range, bestDist, best, other)
		}
		return best.element?.id
	}

    /**
     * Two modes. With an aim angle from touch or mouse, the aim stays exactly on that angle and
     * only the target is picked by considerAimTarget's score; without one, the nearest target in
     * range is picked and the aim turns toward it, or falls back to the player's facing.
     */
    private fun updateAimDirection(hero: Hero, joystickAimRad: Float?) {
        val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        // Without a Player object or a gun, aim and target are cleared.
        if (pl == null) {
            hero.rawAimDirectionRad = null
            hero.aimDirectionRad = null
            hero.targetShootId = null
            lastShootPadAimRad = null
            return
        }
        val gun = hero.inventory.gun
        if (gun == null) {
            hero.rawAimDirectionRad = null
            hero.aimDirectionRad = null
            hero.targetShootId = null
            softAimLockedTargetId = null
            lastShootPadAimRad = null
            return
        }
        // Range is the gun's dalnostrel plus weaponRangeBonus, clamped to 50..1590 units.
        val range = (gun.template.dalnostrel + hero.weaponRangeBonus)
            .toFloat().coerceIn(50f, 1590f)

        if (joystickAimRad != null) {
            val aimDir = joystickAimRad
            val best = Ref.ObjectRef<MapObject?>()
            val bestScore = Ref.FloatRef()
            bestScore.element = Float.MAX_VALUE
            // Unit vector of the aim angle, used by considerAimTarget for forward and lateral
            // distances.
            val dirX = cos(aimDir.toDouble()).toFloat()
            val dirY = sin(aimDir.toDouble()).toFloat()
            gameState.remoteObjectProcessor.activeRemoteControllers.values.forEach { other ->
                considerAimTarget(hero, pl, range, dirX, dirY, aimDir, bestScore, best, other)
            }
            gameState.activeLocalControllers.values.forEach { other ->
                considerAimTarget(hero, pl, range, dirX, dirY, aimDir, bestScore, best, other)
            }
            val nid = best.element?.id
            softAimLockedTargetId = nid
            hero.targetShootId = nid
            hero.rawAimDirectionRad = aimDir
            lastShootPadAimRad = aimDir
            hero.aimDirectionRad = aimDir
        } else {
            val nid = pickNearestShootTargetId(hero, pl, range)
            softAimLockedTargetId = nid
            hero.targetShootId = nid
            // The target is looked up in remote objects first, then local controllers; a target
            // that is no longer attackable leaves the aim on the player's facing.
            val targetAim = if (nid != null) {
                val tgt = gameState.remoteObjectProcessor.getObject(nid) ?: gameState.activeLocalControllers[nid]
                if (tgt != null && tgt.isAttackTarget) {
                    atan2((tgt.y - pl.y).toDouble(), (tgt.x - pl.x).toDouble()).toFloat()
                } else pl.direction
            } else pl.direction
            val raw = targetAim
            lastShootPadAimRad = raw
            hero.rawAimDirectionRad = raw
            // aimDirectionRad is raw turned 22% of the way toward the target's bearing; when raw
            // was already set to that bearing the two values are equal.
            val aim = if (nid != null) {
                val tgt = gameState.remoteObjectProcessor.getObject(nid) ?: gameState.activeLocalControllers[nid]
                if (tgt != null && tgt.isAttackTarget) {
                    val toT = atan2((tgt.y - pl.y).toDouble(), (tgt.x - pl.x).toDouble()).toFloat()
                    lerpAngle(raw, toT, 0.22f)
                } else raw
            } else raw
            hero.aimDirectionRad = aim
        }
    }

    /** World-space aim from screen cursor. */
    private fun mouseAimDirectionRad(pl: Player?): Float? {
        // Without a player or a world camera there is no mouse aim.
        pl ?: return null
        val cam = gameState.worldCamera ?: return null
        val mx = Gdx.input.x.toFloat()
        val my = Gdx.input.y.toFloat()
        // unproject turns screen pixels, y counted downward, into world units through the world
        // camera.
        val world = cam.unproject(Vector3(mx, my, 0f))
        val dx = world.x - pl.x
        val dy = world.y - pl.y
        // A cursor within 0.01 units of the player gives null rather than an angle from a
        // near-zero vector.
        if (dx * dx + dy * dy <= 1e-4f) return null
        return atan2(dy.toDouble(), dx.toDouble()).toFloat()
    }

    /** Угол выстрела: сырой прицел, иначе сглаженный, иначе направление игрока. */
    private fun currentShootAimRad(hero: Hero, pl: Player?): Float =
        (hero.rawAimDirectionRad ?: hero.aimDirectionRad ?: pl?.direction ?: 0f)

    private fun sendShotWithLocalAnim(hero: Hero, pl: Player?) {
        // The shot goes out with target 0 and the current aim angle: raw aim, then smoothed aim,
        // then facing, then 0.
        hero.shootAtTarget(0, currentShootAimRad(hero, pl))
        // The local Shoot pose is skipped while reloading, dead, walking or running.
        if (pl != null && pl.currentState !is Player.State.Reloading &&
            pl.currentState !is Player.State.Dead &&
            pl.currentState !is Player.State.Walk &&
            pl.currentState !is Player.State.Run
        ) {
            pl.setState(Player.State.Shoot)
        }
    }

    // Right mouse button for attack
    private fun handlePcShootInput(hero: Hero, pl: Player?) {
        // Acts only on edges of the right button: a press sets up the hold, a release tears it
        // down, and holding in between changes nothing here.
        val rmb = Gdx.input.isButtonPressed(Input.Buttons.RIGHT)

        if (rmb) {
            if (!pcShootHeld) {
                // A press during Unjamming is not recorded, so pcShootHeld stays false and the
                // still-held button is picked up on the first frame after the jam clears.
                if (pl?.currentState is Player.State.Unjamming) return
                pcShootHeld = true
                shootHoldAcc = 0f

                if (hero.inventory.gun != null) {
                    if (pl != null && pl.currentState !is Player.State.Attack && pl.currentState !is Player.State.Shoot) {
                        pl.setState(Player.State.Attack)
                    }
                }

                // An empty magazine with spare ammo starts a reload right away on press.
                val gun = hero.inventory.gun
                if (gun != null && gun.bullets <= 0) {
                    if (hero.hasAmmoForEquippedGun()) {
                        if (pl?.currentState !is Player.State.Reloading) {
                            hero.reload()
                        }
                    }
                }
            }

        } else {
            val wasPc = pcShootHeld
            pcShootHeld = false
            // Release resets the hold timers and drops an Attack or Shoot pose to IDLE unless
            // reloading or dead.
            if (wasPc) {
                shootHeld = false
                shootHoldAcc = 0f
                shootHoldDuration = 0f
                if (hero.inventory.gun != null && pl != null &&
                    (pl.currentState is Player.State.Attack || pl.currentState is Player.State.Shoot) &&
                    pl.currentState !is Player.State.Reloading &&
                    pl.currentState !is Player.State.Dead
                ) {
                    pl.setState(Player.State.IDLE)
                }
            }
        }
    }

    /**
     * Returns true when the keyboard owns movement this frame, which makes act skip the touchpad:
     * while typing, while WASD is held, or while a reload blocks movement. Returns false when dead
     * or when no direction key is held.
     */
    private fun keyboardControl(delta: Float): Boolean {
        val hero = gameState.hero ?: return false

        // Escape while typing closes the chat and ends keyboard handling for this frame.
        if (chat.onWriting && Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            chat.onOffChat()
            return true
        }

        // With input focused on text, a keyboard walk is stopped once and game keys are ignored.
        if (isChatBlockingKeyboard()) {
            if (wasKeyboardMoving) {
                wasKeyboardMoving = false
                hero.stay()
            }
            return true
        }

        // A dead hero gets one stay if it was walking, and no hotkeys.
        if (isHeroDeadClient()) {
            if (wasKeyboardMoving) {
                wasKeyboardMoving = false
                hero.stay()
            }
            return false
        }

        val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        if (Gdx.input.isKeyJustPressed(Input.Keys.I)) {
            if (inventory.stage != null) inventory.hide() else inventory.show(stage)
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.P)) {
            if (pdaDialog.stage != null) pdaDialog.hide() else pdaDialog.show(stage)
        }

        // Q — бросить болт
        if (Gdx.input.isKeyJustPressed(Input.Keys.Q)) {
            hero.dropBolt()
        }

        // R — перезарядка
        if (Gdx.input.isKeyJustPressed(Input.Keys.R)) {
            // R reloads only when not already reloading and the magazine is below capacity; it
            // drops the mouse hold, and shows a banner instead when no spare ammo is left.
            val gun = hero.inventory.gun

            // Блокируем только если уже идёт перезарядка
            if (pl?.currentState is Player.State.Reloading) {
                // уже перезаряжается — ничего не делаем
            } else if (gun != null && gun.bullets < gun.template.oboima) {
                if (hero.hasAmmoForEquippedGun()) {
                    pcShootHeld = false
                    hero.reload()
                } else {
                    showMessage("Кончились патроны")
                }
            }
        }

        // Keys 1–4 use the equipped item at that index, when one exists.
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1)) tryUseFastSlot(0)
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2)) tryUseFastSlot(1)
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_3)) tryUseFastSlot(2)
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_4)) tryUseFastSlot(3)

        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            // Escape hides only the first open dialog in this order, so repeated presses close
            // them one by one.
            when {
                inventory.stage != null      -> inventory.hide()
                pdaDialog.stage != null      -> pdaDialog.hide()
                tradeDialog.stage != null    -> tradeDialog.hide()
                repaTradeDialog.stage != null-> repaTradeDialog.hide()
                npcDialog.stage != null      -> npcDialog.hide()
                postalDialog.stage != null   -> postalDialog.hide()
                personalStashDialog.stage != null -> personalStashDialog.hide()
                worldStashDialog.stage != null -> worldStashDialog.hide()
                exchangeDialog.stage != null -> exchangeDialog.hide()
                synthesisDialog.stage != null -> synthesisDialog.hide()
                workbenchModifyDialog.stage != null -> workbenchModifyDialog.hide()
                chargeDialog.stage != null   -> chargeDialog.hide()
                skillsDialog.hasParent() -> skillsDialog.hide()
                mzaDialog.stage != null      -> mzaDialog.hide()
                playerInfoDialog.stage != null -> playerInfoDialog.hide()
            }
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.E)) {
            // E follows the action button's priority: pick up or open a box, the synthesis point
            // (inside its box and within 50 units of (15505, 482)), the workbench, a dialog
            // target, or sit while idle.
            val nearSynth = pl != null && (pl.x in 15300f..15850f) && (pl.y in 130f..511f)
            val dSynth = hypot((pl?.x ?: 0f) - 15505f, (pl?.y ?: 0f) - 482f)
            val nearSynthFine = (pl != null) && (dSynth <= 50f)
            // refreshWorkbenchZone runs here so the check uses the current position rather than
            // the value from the last act.
            refreshWorkbenchZone(pl)
            val nearWorkbench = gameState.inWorkbenchZone
            if (hero.targetItemId != null) {
                hero.targetItemId?.let { id ->
                    val entity = gameState.remoteObjectProcessor.getObject(id)
                    if (entity is StashBox || entity is SpawnerLootBox) {
                        startStashOpenCast(entity.id)
                    } else {
                        hero.upItem()
                        Sounds.playTake()
                    }
                }
            } else if (nearSynth && nearSynthFine) {
                synthesisChoiceDialog.show(stage)
            } else if (nearWorkbench) {
                workbenchModifyDialog.show(stage)
            } else if (hero.targetDialogMapObject != null) {
                hero.targetDialogMapObject?.let { dialogObj ->
                    when (dialogObj) {
                        is Player -> {
                            if (dialogObj.id != hero.playerId) {
                                if (dialogObj.currentState is Player.State.Dead &&
                                    dialogObj.waitingForHelp
                                ) {
                                    showReviveConfirmDialog(dialogObj)
                                } else {
                                    playerInfoDialog.setWindow(dialogObj)
                                    playerInfoDialog.show(stage)
                                }
                            }
                        }
                        else -> {
                            dialogObj.dialogId?.let { dialogKey ->
                                npcDialog.openDialog(dialogKey)
                                npcDialog.show(stage)
                                // guide — показываем шаг туториала 3 после диалога
                                if (isTutorialMap() && tutorialStep == 2 && dialogKey == "guide") {
                                    tutorialStep = 3
                                    showTutorial("Супер! Все НПС могут рассказать интересные истории или дать задания, за которые вы получите деньги и опыт выживания \nПроводник даст задание: выполните его, чтобы научиться стрелять и ориентироваться. \nПосле сдачи задания он проведет вас в Зону Отчуждения.\nВ дальнейшем инструкции по игре можно найти в ПДА - Справка")
                                }
                            }
                        }
                    }
                }
            } else if (pl?.currentState is Player.State.IDLE) {
                hero.sit()
            }
        }

        // WASD gives a vector with components −1, 0 or 1; opposite keys cancel each other.
        var mx = 0f; var my = 0f
        if (Gdx.input.isKeyPressed(Input.Keys.W)) my += 1f
        if (Gdx.input.isKeyPressed(Input.Keys.S)) my -= 1f
        if (Gdx.input.isKeyPressed(Input.Keys.D)) mx += 1f
        if (Gdx.input.isKeyPressed(Input.Keys.A)) mx -= 1f

        // netSendAcc grows even while no key is held; it is cleared on release and whenever
        // movement is blocked.
        netSendAcc += delta
        // Releasing all keys sends one stay, then nothing until a key is pressed again.
        if (mx == 0f && my == 0f) {
            // Key released: stop once.
            if (wasKeyboardMoving) {
                wasKeyboardMoving = false
                netSendAcc = 0f
                idleSendAcc = 0f
                hero.stay()
            }
            return false
        }
        wasKeyboardMoving = true
        idleSendAcc = 0f
        // Normalising keeps diagonals as fast as straight moves: (1, 1) becomes (0.707, 0.707)
        // with angle π/4.
        val len = sqrt(mx * mx + my * my)
        mx /= len; my /= len
        val rad = atan2(my, mx)
        // A reload lasting 6000 ms or more counts as stuck; a normal reload blocks keyboard
        // movement but still returns true, so the touchpad does not move the hero either.
        val reloadStuck =
            pl?.currentState is Player.State.Reloading &&
                reloadStateEnterMs != 0L &&
                System.currentTimeMillis() - reloadStateEnterMs >=
                6000L
        if (pl?.currentState is Player.State.Reloading && !reloadStuck) {
            wasKeyboardMoving = false
            netSendAcc = 0f
            idleSendAcc = 0f
            return true
        }
        if (pl?.currentState is Player.State.Sitting) wasKeyboardMoving = true
        // Send move input at most once per sendInterval.
        val sendInterval = 0.033333335f
        // Move input goes out at most once per 1/30 s, about every second frame at 60 fps.
        if (netSendAcc >= sendInterval) {
            netSendAcc = 0f
            hero.sendMoveInput(rad)
        }
        return true
    }

    /**
     * Smooths the touchpad knob, applies a deadzone and sends move angles at up to 30 per second;
     * inside the deadzone it stops the hero.
     */
    fun joypadControl(delta: Float) {
        val hero = gameState.hero ?: return

        if (isChatBlockingKeyboard()) {
            stopAllHeroInput()
            return
        }

        // With no touchpad the method returns before doing anything.
        val sx = touchpad?.knobPercentX ?: return
        val sy = touchpad?.knobPercentY ?: return

        if (isHeroDeadClient()) {
            stopAllHeroInput()
            return
        }

        // Можно сильно замедлить/ускорить через эту константу
        val sendHz = 30f
        val sendInterval = 1f / sendHz

        netSendAcc += delta

        // Exponential smoothing with factor delta × 18, 0.3 at 60 fps. Example: pushing to (0.5,
        // 0) from rest gives 0.15, 0.255, 0.3285, 0.380, so movement starts on the fourth frame,
        // about 67 ms in.
        val tSmooth = (delta * 18f).coerceIn(0f, 1f)
        lastState.sx += (sx - lastState.sx) * tSmooth
        lastState.sy += (sy - lastState.sy) * tSmooth

        // The 0.35 deadzone is tested on the smoothed vector, squared against 0.1225.
        val dz = 0.35f
        val len2 = lastState.sx * lastState.sx + lastState.sy * lastState.sy

        if (len2 < dz * dz) {
            val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
            val reloadStuckJoy = (pl?.currentState is Player.State.Reloading) &&
                reloadStateEnterMs != 0L &&
                (System.currentTimeMillis() - reloadStateEnterMs) >= 6000L
            // During a normal reload or while sitting no stay is sent, so neither state is
            // interrupted.
            if ((pl?.currentState is Player.State.Reloading) && !reloadStuckJoy) {
                lastState.rad = null
                idleSendAcc = 0f
                return
            }
            if (pl?.currentState is Player.State.Sitting) {
                lastState.rad = null
                idleSendAcc = 0f
                return
            }

            idleSendAcc += delta

            // The first deadzone frame after moving sends a stay; after that a stay is repeated
            // every 0.5 s while the stick rests.
            if (lastState.rad != null) {
                lastState.rad = null
                idleSendAcc = 0f
                hero.stay()
            } else if (idleSendAcc >= 0.5f) {
                // периодический fallback stay
                idleSendAcc = 0f
                hero.stay()
            }
            return
        }

        idleSendAcc = 0f

        val rad = atan2(lastState.sy.toDouble(), lastState.sx.toDouble()).toFloat()
        lastState.rad = rad

        // netSendAcc is shared with keyboardControl, so switching input source keeps the same send
        // pacing.
        if (netSendAcc >= sendInterval) {
            netSendAcc = 0f
            hero.sendMoveInput(rad)
        }
    }

    /**
     * Rebuilds the fast-slot strip from the hero's equip list: up to min(fastUseSlots, 4) item
     * icons with counters, then the MZA icon. Needs a hero; call again after the equip list
     * changes, as tryUseFastSlot does.
     */
    fun setUpFastUseBlock() {
        val hero = gameState.hero ?: return
        fastUseGroup.clearChildren()
        fastSlotsBg.setSize(fastUseGroup.width, fastUseGroup.height)
        fastSlotsBg.setPosition(0f, 0f)
        fastUseGroup.addActor(fastSlotsBg)

        // Slot rectangles are (x0, y0, x1, y1) in pixels of the 225×63 image with y counted from
        // the top; rectToScene flips them.
        val slots = arrayOf(
            SlotRect(1f,  15f,  46f,  49f),
            SlotRect(48f, 15f,  90f,  49f),
            SlotRect(92f, 15f, 134f,  49f),
            SlotRect(136f,15f, 178f,  49f)
        )
        val mzaSlot = SlotRect(189f, 20f, 223f, 49f)

        // Scale from image pixels to the group's size, 1 while the group is 225×63.
        val sx = fastUseGroup.width / 225f
        val sy = fastUseGroup.height / 63f

        // Slot i shows equip[i]; a shorter list leaves the later slots empty.
        val items = hero.inventory.equip
        val maxSlots = hero.inventory.fastUseSlots.coerceAtMost(4)

        for (i in 0 until maxSlots) {
            if (i >= items.size) break
            val item = items[i]
            val r = rectToScene(sx, sy, slots[i])

            // Slot 0 at scale 1 maps to x 1, y 14, 45×34; the icon is min(45, 34) − 4 = 30 square,
            // placed at (1 + 7.5, 14 + 2 − 2) = (8.5, 14).
            val img = Image(ItemsRepo.getImage(item.template.typeItem).drawable).apply {
                val pad = SLOT_PAD_PX_Y * sx
                val size = (min(r.w, r.h) - pad * 2f).coerceAtLeast(10f)
                setSize(size, size)
                setPosition(
                    r.x + (r.w - size) / 2f,
                    r.y + (r.h - size) / 2f - SLOT_PAD_PX_Y * sy
                )
                // Each icon gets a click listener bound to its own item.
                addListener(FastUseClickListener(hero, item, this@Hud))
            }
            fastUseGroup.addActor(img)

            // A count label appears for stacks above 1 and for any MZA device, even with count 1.
            val hasCounter = item.count > 1 ||
                item.template.typeItem == "device_mza" ||
                item.template.typeItem == "device_mza_1" ||
                item.template.typeItem == "device_mza_donat"
            if (hasCounter) {
                val lbl = Label(item.count.toString(), skin).apply {
                    setPosition(r.x + 3f * sx, r.y + 1f * sy)
                    setFontScale(0.75f)
                }
                fastUseGroup.addActor(lbl)
            }
        }

        // МЗА — всегда активен
        run {
            // The MZA slot maps to x 189, y 14, 34×29 at scale 1, so the icon is 29 − 2 = 27
            // square at (192.5, 13); it is added even when no MZA is carried, and updateMzaHud
            // controls its visibility.
            val r = rectToScene(sx, sy, mzaSlot)
            val pad = MZA_PAD_PX_Y * sx
            val size = (min(r.w, r.h) - pad * 2f).coerceAtLeast(10f)

            mzaIcon.setSize(size, size)
            mzaIcon.setPosition(
                r.x + (r.w - size) / 2f,
                r.y + (r.h - size) / 2f - SLOT_PAD_PX_Y * sy
            )
            fastUseGroup.addActor(mzaIcon)
        }
    }
    fun showMessageAboutVibros(isSkill: Boolean) {
        // The skill variant swaps in privskill's image and stays silent; the other plays the
        // emission sound. Either way the image becomes visible.
        privibros.drawable = if (isSkill) privskill.drawable else priv.drawable
        if (!isSkill) {
            Sounds.playRecVibros()
        }
        privibros.isVisible = true
    }

    fun showMessage(text: String) {
        shortMessage.pushMessage(text)
    }

    /**
     * Drops exactly one server copy of the player's own last message when the text matches and
     * arrives within 1.5 s; anything else goes to the chat widget and history. Example: sending
     * 'hi' at t and receiving 'hi' at t + 0.8 s shows it once.
     */
    fun addGlobalMessage(name: String, text: String) {
        val now = System.currentTimeMillis()

        val isLocalEchoNow =
            lastLocalEchoText == text && (now - lastLocalEchoTimeMs) < 1500L

        if (isLocalEchoNow) {
            lastLocalEchoText = null
            return
        }

        chat.addMessage(name, text)
        pushChatHistory(name, text)
    }

    /**
     * Appends with the current time and trims from the front down to 15 entries.
     */
    private fun pushChatHistory(name: String, text: String) {
        chatHistory.add(
            ChatHistoryMessage(
                name = name,
                text = text,
                timeMs = System.currentTimeMillis()
            )
        )

        while (chatHistory.size > 15) {
            chatHistory.removeAt(0)
        }
    }

    /**
     * Adds to history only, under the player's name or 'Я' when no Player object exists, without
     * touching the chat widget or echo tracking.
     */
    fun pushChatHistoryOnly(text: String) {
        val hero = gameState.hero ?: return
        val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        val myType = pl?.name ?: "Я"

        pushChatHistory(
            name = myType,
            text = text
        )
    }

    /**
     * Shows an own message immediately and records it so addGlobalMessage drops the server's copy.
     */
    fun pushLocalChatMessage(text: String) {
        val hero = gameState.hero ?: return
        val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        val myType = pl?.name ?: "Я"

        lastLocalEchoText = text
        lastLocalEchoTimeMs = System.currentTimeMillis()

        pushChatHistory(
            name = myType,
            text = text
        )

        chat.addMessage(myType, text)
    }

    /**
     * Builds a square fog overlay, nearly clear in the middle and dense toward the edges, with
     * scanlines and fixed per-pixel noise.
     */
    private fun buildStalkerFogLayer(size: Int): Texture {
        val pm = Pixmap(size, size, Pixmap.Format.RGBA8888)
        pm.setBlending(Pixmap.Blending.None)

        val cx = size / 2f
        val cy = size / 2f

        // For size 163: rBase 74.98 and feather 35.86, so alpha ramps from 0.06 at 75 units from
        // the centre to 0.78 at about 111; the corners, about 115 away, sit fully in the dense
        // band.
        val rBase   = size * 0.46f
        val feather = size * 0.22f

        val scanStep = 3

        for (y in 0 until size) {
            for (x in 0 until size) {
                val dx = x - cx
                val dy = y - cy
                val d = sqrt(dx * dx + dy * dy)

                // The low 10 bits of the hash give noise 0..1, shifting alpha by up to ±0.05.
                val n = hash(x, y)
                val nf = (n and 1023) / 1023f

                // Opacity grows from the centre towards the edge
                val t = clamp01((d - rBase) / feather)
                var a = 0.06f + 0.71999997f * t

                // Every third row gets 0.05 more alpha for a scanline look. Example: a pixel 93
                // units out has t ≈ (93 − 74.98) / 35.86 ≈ 0.50, so alpha ≈ 0.06 + 0.36 = 0.42
                // before scanline and noise.
                if (y % scanStep == 0) a += 0.05f

                a += (nf - 0.5f) * 0.10f
                a = clamp01(a)

                val rr = 14
                val gg = 22
                val bb = 14

                // Alpha becomes a 0..255 byte; the colour bytes stay constant for every pixel.
                val ai = (a * 255).toInt()
                pm.drawPixel(x, y, argb(ai, rr, gg, bb))
            }
        }

        val tex = Texture(pm)
        pm.dispose()
        return tex
    }

    private fun tryUseFastSlot(index: Int) {
        val hero = gameState.hero ?: return
        val items = hero.inventory.equip
        // Indexes past the equip list do nothing; after using the item the strip is rebuilt so
        // counts and emptied slots update.
        if (index < items.size) {
            val item = items[index]
            hero.useItem(item.id)
            setUpFastUseBlock()
        }
    }

    private fun revealBlessingCard(card: TextButton, rewards: List<Int>, i: Int, resp: BlessingPickResponseBin) {
        // A missing reward for this slot reads as code 0; the chosen slot is tinted green, the
        // others grey.
        renderBlessingCardReveal(card, rewards.getOrNull(i) ?: 0)
        card.color = if (i == resp.chosenSlot) Color(0.38f, 0.5f, 0.3f, 1f)
        else Color(0.24f, 0.24f, 0.26f, 1f)
    }

    // Keeps the closest valid attack target within range
    private fun considerNearestShootTarget(
        hero: Hero,
        pl: Player,
        range: Float,
        bestDist: Ref.FloatRef,
        best: Ref.ObjectRef<MapObject?>,
        other: MapObject
    ) {
        // Filters shared with considerAimTarget: not self, attackable, not a dead player, not a
        // squad member; targets beyond range or closer than 0.001 units are skipped.
        if (other.id == hero.playerId) return
        if (!other.isAttackTarget) return
        if (other is Player && other.currentState is Player.State.Dead) return
        if (other is Player && gameState.squadMemberIds.contains(other.id)) return

        val dx = other.x - pl.x
        val dy = other.y - pl.y
        val dist = sqrt(dx * dx + dy * dy)
        if (dist > range || dist <= 0.001f) return

        // The strict comparison keeps the first of equally distant targets.
        if (dist < bestDist.element) {
            bestDist.element = dist
            best.element = other
        }
    }

    // Scores a target by angle to the aim direction, distance and lateral offset; lower is better
    private fun considerAimTarget(
        hero: Hero,
        pl: Player,
        range: Float,
        dirX: Float,
        dirY: Float,
        aimDir: Float,
        bestScore: Ref.FloatRef,
        best: Ref.ObjectRef<MapObject?>,
        other: MapObject
    ) {
        if (other.id == hero.playerId) return
        if (!other.isAttackTarget) return
        if (other is Player && other.currentState is Player.State.Dead) return
        if (other is Player && gameState.squadMemberIds.contains(other.id)) return

        val dx = other.x - pl.x
        val dy = other.y - pl.y
        val dist = sqrt(dx * dx + dy * dy)
        if (dist > range || dist <= 0.001f) return

        // lateral is the perpendicular distance from the aim ray, a cross product with the unit
        // direction; forward ≤ 0 below rejects targets behind the player.
        val lateral = Math.abs(dx * dirY - dy * dirX)
        if (lateral > AUTO_AIM_MAX_LATERAL_PX) return

        val forward = dx * dirX + dy * dirY
        if (forward <= 0f) return

        val targetDir = atan2(dy.toDouble(), dx.toDouble()).toFloat()
        val angleDiff = Math.abs(normalizeAngle(targetDir - aimDir))
        // Targets more than AUTO_AIM_MAX_ANGLE_RAD off the aim are skipped.
        if (angleDiff > AUTO_AIM_MAX_ANGLE_RAD) return

        val angleWeight = angleDiff / AUTO_AIM_MAX_ANGLE_RAD
        val distanceWeight = dist / range
        val lateralWeight = lateral / AUTO_AIM_MAX_LATERAL_PX
        // The score weights angle 50%, distance 25% and lateral offset 25%; the lowest wins.
        // Example: 300 units away in range 600 and 0.23 rad off: angle 0.25, distance 0.5, lateral
        // 300·sin 0.23 ≈ 68.4 → 0.053, score ≈ 0.125 + 0.125 + 0.013 = 0.263.
        val score = angleWeight * 0.5f + distanceWeight * 0.25f + lateralWeight * 0.25f
        if (score < bestScore.element) {
            bestScore.element = score
            best.element = other
        }
    }

    // Converts a slot rect from the 225x63 top-based background image into scene coordinates
    private fun rectToScene(sx: Float, sy: Float, r: SlotRect): SceneRect {
        val x0 = r.x0 * sx
        val x1 = r.x1 * sx
        // Image y runs downward from the top of the 63-pixel strip and scene y upward, so a top
        // edge y0 becomes a bottom of (63 − y1)·sy.
        val y1Bottom = (63f - r.y0) * sy
        val y0Bottom = (63f - r.y1) * sy
        val w = x1 - x0
        val h = y1Bottom - y0Bottom
        return SceneRect(x0, y0Bottom, w, h)
    }

    /**
     * One chat history entry: sender name, text and the time it was stored in milliseconds.
     */
    data class ChatHistoryMessage(
        val name: String,
        val text: String,
        val timeMs: Long
    )

    // Кольцо обратного отсчёта: серый фон, цветная дуга оставшегося времени и свечение
    private class DeathCountdownRingActor(private val sizePx: Float) : Actor() {
        // Белый пиксель 1x1, из которого рисуются сегменты кольца
        private val pixelRegion: TextureRegion by lazy(DeathCountdownPixelRegion)

        /**
         * Fraction of time left, set by act each frame; draw clamps it to 0..1.
         */
        var progress01 = 1f
        private var pulseT = 0f

        private fun mix(a: Color, b: Color, t: Float): Color =
            Color(a.r + (b.r - a.r) * t, a.g + (b.g - a.g) * t, a.b + (b.b - a.b) * t, a.a + (b.a - a.a) * t)

        override fun draw(batch: Batch, parentAlpha: Float) {
            val p = progress01.coerceIn(0f, 1f)
            val cx = x + width * 0.5f
            val cy = y + height * 0.5f
            // Radius and ring width scale with the size: 78 gives radius 35.1 and width 7.02, with
            // minimums of 8 and 3.
            val radius = (sizePx * 0.45f).coerceAtLeast(8f)
            val ringW = (sizePx * 0.09f).coerceAtLeast(3f)
            // Each ring is 64 short rotated quads drawn from the 1×1 pixel; rotation in degrees is
            // the angle in radians × 57.29578.
            val segs = 64
            // The batch colour is copied and restored at the end so later actors are not tinted.
            val old = batch.color.cpy()
            // The pulse advances with Gdx.graphics.deltaTime inside draw, not in act, at 7.2
            // rad/s.
            pulseT += Gdx.graphics.deltaTime
            val pulse = sin(pulseT * 7.2f) * 0.5f + 0.5f

            // Фон кольца
            batch.setColor(0.22f, 0.2f, 0.18f, 0.95f * parentAlpha)
            for (i in 0 until segs) {
                val a = i.toFloat() / segs * 6.2831855f
                val x = cx + cos(a) * radius
                val y = cy + sin(a) * radius
                batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 2f, ringW, 1f, 1f, a * 57.29578f)
            }

            // Оставшееся время: от зелёного через жёлтый к красному, начиная сверху
            val remaining = (segs * p).toInt().coerceIn(0, segs)
            val cRed = Color(0.98f, 0.35f, 0.33f, 1f)
            val cYellow = Color(0.98f, 0.86f, 0.4f, 1f)
            val cGreen = Color(0.42f, 0.92f, 0.5f, 1f)
            // Colour runs from green at full time through yellow at half to red at zero. Example:
            // p = 0.75 mixes yellow and green halfway and fills 48 of the 64 segments.
            val ringColor = if (p >= 0.5f) {
                mix(cYellow, cGreen, ((p - 0.5f) / 0.5f).coerceIn(0f, 1f))
            } else {
                mix(cRed, cYellow, (p / 0.5f).coerceIn(0f, 1f))
            }
            // At 20% or less the arc's alpha pulses between 0.78 and 1.
            val lowTimeAlert = if (p <= 0.2f) 0.78f + pulse * 0.22f else 1f
            batch.setColor(ringColor.r, ringColor.g, ringColor.b, 1f * parentAlpha * lowTimeAlert)
            for (i in 0 until remaining) {
                // The coloured arc starts at the top (−π/2) and grows with increasing angle, so as
                // time runs out it shrinks back toward the top.
                val a = i.toFloat() / segs * 6.2831855f - 1.5707964f
                val x = cx + cos(a) * radius
                val y = cy + sin(a) * radius
                batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 2.25f, ringW, 1f, 1f, a * 57.29578f)
            }

            // Внешнее свечение, усиливается к концу отсчёта
            val glowA = ((1f - p) * 0.28f + (if (p <= 0.2f) pulse * 0.18f else 0f)).coerceIn(0f, 0.4f)
            // Glow alpha is (1 − p)·0.28 plus a pulse term below 20%, capped at 0.4; p = 0.75
            // gives 0.07.
            batch.setColor(ringColor.r, ringColor.g, ringColor.b, glowA * parentAlpha)
            for (i in 0 until segs) {
                val a = i.toFloat() / segs * 6.2831855f - 1.5707964f
                val x = cx + cos(a) * (radius + ringW * 0.8f)
                val y = cy + sin(a) * (radius + ringW * 0.8f)
                batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 2.8f, ringW * 1.15f, 1f, 1f, a * 57.29578f)
            }
            batch.color = old
        }
    }

    /**
     * rad is the last touchpad move angle, null while stopped; sx and sy hold the smoothed knob
     * position.
     */
    data class JoystickState(
        var rad: Float?,
        var sx: Float = 0f,
        var sy: Float = 0f
    )

        /**
         * Draws the top-left player block straight onto the stage batch: level badge and outlined
         * name, XP bar, HP bar with grime, divider line, stamina bar and buff icons;
         * updateFromGame must run each frame to refresh its values. The batch is cast to
         * SpriteBatch, which holds for a Stage built with its default batch.
         */
        private inner class PlayerHudLeftTop : Actor() {
        /**
         * hudScale 0.9 gives a 306-wide, 16.2-high HP bar through barW and barH.
         */
        private val hudScale = 0.9f
        private val marginX = 14f
        private val marginY = 42f

        private val nameGap = 18f
        private val lineH = 3f
        private val lineGap = 2f

        // Полоса опыта: тёмный фон + зелёная заливка
        private val xpNickGap = 8f
        private val xpAboveHpGap = 11f
        private val xpBarHBase = 16f
        /**
         * xpFill01 and xpTextStr are computed in updateFromGame and only read in draw.
         */
        private var xpFill01 = 0f
        private var xpTextStr = ""
        private val xpBg = Color(0.12f, 0.12f, 0.12f, 1f)
        private val xpFillCol = Color(0.45f, 0.55f, 0.35f, 1f)
        private val xpShineCol = Color(0.55f, 0.62f, 0.42f, 0.22f)
        private val xpGlyph = GlyphLayout()

        private var hp01 = 1f
        /**
         * hp01 is the drawn value and eases toward hpTarget01; hpInit lets the first update snap
         * instead of easing down from full.
         */
        private var hpTarget01 = 1f
        private var hpInit = false

        private  var stamina01 = 1f
        private  var staminaTarget01 = 1f
        private  var staminaInit = false

        private  var heroName: String = "StalkerName"

        private  val bg = Color(0.02f, 0.02f, 0.02f, 0.80f)
        private  val red = Color(0.78f, 0.06f, 0.06f, 1.00f)
        private  val line = Color(0.72f, 0.72f, 0.72f, 1.00f)
        private  val stamina = Color(0.78f, 0.88f, 0.98f, 0.95f)

        private val buffHealTex: Texture? = optTex("buffs/buffheal.png")
        private val buffEatUpTex: Texture? = optTex("buffs/buffeatup.png")
        private val buffStaminaUpTex: Texture? = optTex("buffs/buffstaminaup.png")
        private val buffGolodEasyTex: Texture? = optTex("buffs/buffgolodeasy.png")
        private val buffGolodHardTex: Texture? = optTex("buffs/buffgolodhard.png")
        /**
         * Each buff texture is optional: a missing file, or one that fails to load, leaves null
         * and its icon is skipped; some try a second file name.
         */
        private val buffStaminaLostTex: Texture? =
            optTex("buffs/buffstaminalost.png") ?: optTex("buffs/effstaminalost.png")

        private val buffNoPvpTex: Texture? = optTex("buffs/effnopvp.png")

        private val buffRadTex: Texture? = optTex("buffs/effrad.png")

        private val buffWoundedTex: Texture? = optTex("buffs/effwounded.png")

        private val buffXp2Tex: Texture? =
            optTex("buffs/effxp2.png") ?: optTex("buffs/buffxp2.png")

        private val buffPremiumNickTex: Texture? =
            optTex("buffs/buffpremiumnick.png") ?: optTex("buffs/buffpremium.png")

        private var showHealBuff = false

        private var showFoodBuff = false
        private var showGolodEasy = false
        private var showGolodHard = false

        private var showNoPvp = false
        private var showRadiationBuff = false
        private var showWoundedDebuff = false
        private var showXp2Buff = false
        private var showPremiumNickIcon = false
        private val defaultNameColor = Color(0.92f, 0.92f, 0.92f, 1f)
        /**
         * The name colour comes from NicknameColors for the current name on every update.
         */
        private var heroNameColor: Color = Color(0.92f, 0.92f, 0.92f, 1f)
        private val outline = Color(0f, 0f, 0f, 1f)

        /**
         * One Label is drawn six times per frame at different offsets and colours to produce the
         * outline and the bold look.
         */
        private val nameLabel = Label("", skin).apply {
            color = defaultNameColor
            setAlignment(Align.left)
            setFontScale(0.85f)
        }

        private val levelBadgeDrawer = LevelBadgeDrawer(skin)
        private var hudLevel: Int = 1

        /**
         * Returns null instead of throwing when the file is missing or loading fails.
         */
        private fun optTex(path: String): Texture? =
            try {
                if (Gdx.files.internal(path).exists()) Texture(path) else null
            } catch (e: Exception) {
                null
            }

        private fun barW() = 340f * hudScale
        private fun barH() = 18f * hudScale

        /**
         * Anchors the block 14 units from the left and 42 below the top of the 720-high root, so y
         * = 678; its size is 306×64.
         */
        fun relayout() {
            val top = 720f
            setPosition(marginX, top - marginY)
            setSize(barW(), 64f)
        }

        fun updateFromGame(delta: Float) {
            // Returns without changes when there is no hero or Player object, keeping the last
            // values on screen.
            val hero = gameState.hero ?: return
            val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: return

            heroName = player.name
            hudLevel = hero.level.coerceIn(1, 100)
            nameLabel.setText(heroName)
            heroNameColor = NicknameColors.color(heroName)
            showPremiumNickIcon = hero.premiumActive

            // A maxLife of 0 or less is treated as 1 so there is no division by zero; e.g. 45 of
            // 60 life gives 0.75.
            hpTarget01 = (player.life.life / (player.life.maxLife.takeIf { it > 0f } ?: 1f)).coerceIn(0f, 1f)
            // A stamina maximum below 1 is raised to 1.
            val stMax = player.staminaMax.coerceAtLeast(1)
            staminaTarget01 = (player.stamina.toFloat() / stMax).coerceIn(0f, 1f)

            // Ease factor delta × 10 capped at 1: at 60 fps a drop from 1.0 to 0.5 shows 0.917
            // after one frame.
            val a = (delta * 10f).coerceIn(0f, 1f)

            if (!hpInit) {
                hp01 = hpTarget01
                hpInit = true
            } else {
                hp01 = MathUtils.lerp(hp01, hpTarget01, a)
            }

            if (!staminaInit) {
                stamina01 = staminaTarget01
                staminaInit = true
            } else {
                stamina01 = MathUtils.lerp(stamina01, staminaTarget01, a)
            }

            showHealBuff = player.hasHealBuff
            // The food icons need the satiety buff and hunger above 0; hunger of 50 or more adds
            // the light-hunger icon, 80 or more also the heavy ones.
            showFoodBuff = player.hasSatietyBuff && player.golod > 0f
            showGolodEasy = player.golod >= 50f
            showGolodHard = player.golod >= 80f
            // The no-PvP icon follows the same rectangles that block shooting in act.
            showNoPvp = isClientSafeZone(
                gameState.currentMapId,
                player.x,
                player.y,
            )
            showRadiationBuff = player.radiation > 0f
            showWoundedDebuff = player.hasWoundedDebuff
            // The XP ×2 icon shows with a squad of at least 2 members or with premium.
            showXp2Buff =(gameState.squadMemberIds.size >= 2) || hero.premiumActive

            val mapScale = 0.85f
            nameLabel.setFontScale(mapScale)

            val totalExp =
                hero.combatExp + hero.survivalExp + hero.supportExp
            val lvXp = hero.level.coerceIn(1, 100)
            // At level 100 the bar is full with a max-level text; below it PlayerLevel gives the
            // progress and the remaining exp. Example: 12345 remaining at level 7 reads '12 345 до
            // 8 ур.'.
            xpFill01 = if (lvXp >= 100) {
                1f
            } else {
                PlayerLevel.levelProgress01(hero.combatExp, hero.survivalExp, hero.supportExp, lvXp)
            }
            xpTextStr = if (lvXp >= 100) {
                "Макс. ур."
            } else {
                val rem = PlayerLevel.expRemainingToNext(totalExp, lvXp)
                val nextLv = (lvXp + 1).coerceAtMost(100)
                "${formatThousands(rem)} до $nextLv ур."
            }
        }

        /**
         * Groups digits in threes with spaces by building the reversed string and reversing it:
         * 1234567 becomes '1 234 567'; up to three characters return unchanged.
         */
        private fun formatThousands(n: Int): String {
            val s = n.toString()
            if (s.length <= 3) return s
            return buildString {
                var count = 0
                for (idx in s.indices.reversed()) {
                    if (count > 0 && count % 3 == 0) append(' ')
                    append(s[idx])
                    count++
                }
            }.reversed()
        }

        /**
         * Draw order decides overlap: badge, name outline, name, premium icon, XP bar, HP bar and
         * grime, divider, stamina, buffs. Each part tints the shared batch, so the colour is set
         * back to white after them.
         */
        override fun draw(
            batch: Batch,
            parentAlpha: Float,
        ) {
            val x0 = x
            val yTop = y
            val nameX = x0
            val nameY = yTop
            val o = 1f

            nameLabel.pack()
            // Badge radius 13.5 at hudScale 0.9; the name starts after
            // LevelBadgeDrawer.horizontalSpace of that radius.
            val r = 15f * hudScale
            val levelW = LevelBadgeDrawer.horizontalSpace(r)
            val badgeSize = r * 2f
            // The badge, XP bar and premium icon all centre on the name row's mid-height.
            val nickRowCenterY = nameY + nameLabel.height * 0.5f
            val badgeCx = nameX + r
            val digitFill = Color(0.82f, 0.72f, 0.48f, 1f)
            levelBadgeDrawer.drawHudBadge(
                batch as SpriteBatch,
                hudLevel,
                badgeCx,
                nickRowCenterY,
                badgeSize,
                digitFill,
                outline,
            )

            // Обводка ника: четыре копии цветом outline со сдвигом на o.
            nameLabel.setColor(outline)
            // Outline: four black copies shifted 1 unit left, right, down and up.
            nameLabel.setPosition(nameX + levelW - o, nameY)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setPosition(nameX + levelW + o, nameY)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setPosition(nameX + levelW, nameY - o)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setPosition(nameX + levelW, nameY + o)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setColor(heroNameColor)
            // Сам ник рисуется дважды со сдвигом 0.6px вправо для жирности.
            nameLabel.setPosition(nameX + levelW, nameY)
            nameLabel.draw(batch, parentAlpha)
            // The second copy 0.6 units to the right thickens the strokes.
            nameLabel.setPosition(nameX + levelW + 0.6f, nameY)
            nameLabel.draw(batch, parentAlpha)
            // Premium-иконка, если нарисована, занимает `12*scale` после ника + 3 пикселя отступа.
            nameLabel.setPosition(nameX + levelW, nameY)
            nameLabel.setColor(heroNameColor)
            val nameW = nameLabel.width
            if (showPremiumNickIcon && buffPremiumNickTex != null) {
                val nickH = 12f * hudScale
                // The premium icon is 10.8 square at hudScale 0.9, placed 3 units after the name.
                val iconX = nameX + levelW + nameW + 3f
                val iconY = nickRowCenterY - nickH * 0.5f
                (batch as SpriteBatch).setColor(Color.WHITE)
                batch.draw(buffPremiumNickTex, iconX, iconY, nickH, nickH)
            }

            val barX = x0
            val bw = barW()
            val bh = barH()
            // HP под ником, ниже на nameGap.
            val barY = yTop - (nameGap + bh)

            // XP: полоса от конца ника до правого края HP-бара, по центру строки ника,
            // но не ниже верха HP-бара.
            val hpTop = barY + bh
            // The XP bar runs from the name's end (plus the premium icon when shown) plus 7.2
            // units to the HP bar's right edge.
            val nickEndX =
                nameX + levelW + nameW +
                    if (showPremiumNickIcon && buffPremiumNickTex != null) 3f + 12f * hudScale else 0f
            val xpEnd = barX + bw
            var xpStart = (nickEndX + xpNickGap * hudScale)
            var xpW = xpEnd - xpStart
            val minXpW = 26f * hudScale
            // When that is narrower than 23.4 units it is widened leftward, but never to start
            // before the name's end plus the gap.
            if (xpW < minXpW) {
                xpStart = (xpEnd - minXpW).coerceAtLeast(nickEndX + xpNickGap * hudScale)
                xpW = xpEnd - xpStart
            }
            // The bar is skipped when still under 10 units wide or when the name reaches within 6
            // units of the bar's end.
            if (xpW >= 10f && nickEndX <= xpEnd - 6f) {
                val expBarH = xpBarHBase * hudScale
                var expBarY = nickRowCenterY - expBarH * 0.5f
                val minBottomY = hpTop + xpAboveHpGap * hudScale
                // The bar may centre on the name row but never sits lower than 9.9 units above the
                // HP bar's top.
                if (expBarY < minBottomY) {
                    expBarY = minBottomY
                }
                (batch as SpriteBatch).setColor(xpBg)
                batch.draw(white1x1Tex, xpStart, expBarY, xpW, expBarH)
                // Fill width is the bar width times xpFill01, clamped; a 1.5-unit lighter strip
                // lines the top edge.
                val xpFillW = (xpW * xpFill01).coerceIn(0f, xpW)
                (batch as SpriteBatch).setColor(xpFillCol)
                batch.draw(white1x1Tex, xpStart, expBarY, xpFillW, expBarH)
                (batch as SpriteBatch).setColor(xpShineCol)
                batch.draw(white1x1Tex, xpStart, expBarY + expBarH - 1.5f, xpW, 1.5f)
                (batch as SpriteBatch).setColor(Color.WHITE)

                // The font is shared with the skin, so its scale is saved here and restored after
                // drawing.
                val font = nameLabel.style.font
                val osx = font.data.scaleX
                val osy = font.data.scaleY
                var sc = 0.54f * hudScale
                font.data.setScale(sc, sc)
                xpGlyph.setText(font, xpTextStr)
                // The scale starts at 0.486 and drops by 0.0315 per step until the text fits in
                // the bar width minus 5 or the scale reaches about 0.216.
                while (xpGlyph.width > xpW - 5f && sc > 0.24f * hudScale) {
                    sc -= 0.035f * hudScale
                    font.data.setScale(sc, sc)
                    xpGlyph.setText(font, xpTextStr)
                }
                // Text is centred horizontally with its baseline at 68% of the bar height.
                val tx = xpStart + (xpW - xpGlyph.width) * 0.5f
                val baseline = expBarY + expBarH * 0.68f
                font.setColor(Color(0.78f, 0.78f, 0.76f, 1f))
                font.draw(batch, xpGlyph, tx, baseline)
                font.data.setScale(osx, osy)
                font.setColor(Color.WHITE)
            }

            (batch as SpriteBatch).setColor(bg)
            // HP: dark background, red fill of width 306 × hp01, e.g. 229.5 at 0.75.
            batch.draw(white1x1Tex, barX, barY, bw, bh)
            val fillW = bw * hp01
            (batch as SpriteBatch).setColor(red)
            batch.draw(white1x1Tex, barX, barY, fillW, bh)
            // Грязь на заполненной части HP.
            (batch as SpriteBatch).setColor(Color(0.08f, 0.02f, 0.02f, 0.65f * parentAlpha))
            // The 128×32 grime texture is stretched to the filled width and tinted almost black. Its
            // alpha follows parentAlpha, while the bars themselves do not.
            batch.draw(hpGrimeTex, barX, barY, fillW, bh)

            // A 3-unit light divider line whose top sits 2 units below the HP bar.
            val lineY = barY - (lineGap + lineH)

            (batch as SpriteBatch).setColor(line)
            batch.draw(white1x1Tex, barX, lineY, bw, lineH)
            (batch as SpriteBatch).setColor(Color.WHITE)
            // Возвращаем лейблу цвет ника.
            nameLabel.setColor(heroNameColor)

            // Вторичная шкала: выносливость под HP-баром.
            val stamH = 4f * hudScale
            val stamGap = 2f * hudScale
            // Stamina: a 3.6-unit bar 1.8 units below the HP bar, with a faint 1-unit highlight
            // along its fill's top edge.
            val stamY = barY - (stamGap + stamH)
            (batch as SpriteBatch).setColor(bg)
            batch.draw(white1x1Tex, barX, stamY, bw, stamH)
            val stamW = (bw * stamina01).coerceIn(0f, bw)
            (batch as SpriteBatch).setColor(stamina)
            batch.draw(white1x1Tex, barX, stamY, stamW, stamH)
            (batch as SpriteBatch).setColor(Color(1f, 1f, 1f, 0.25f * parentAlpha))
            batch.draw(white1x1Tex, barX, stamY + stamH - 1f, stamW, 1f)

            // Buff icons — под stamina-шкалой, выровнены по левому краю баров с тем же padding, что между иконками.
            val iconSize = 18f * hudScale
            val iconGap = 5f * hudScale
            // Buff icons are 16.2 square with 4.5-unit gaps, 4.5 units below the stamina bar, laid
            // out left to right; a missing texture leaves no gap.
            val buffsY = stamY - (5f * hudScale) - iconSize
            var bx = barX

            fun drawBuff(tex: Texture?) {
                if (tex != null) {
                    (batch as SpriteBatch).setColor(Color.WHITE)
                    batch.draw(tex, bx, buffsY, iconSize, iconSize)
                    bx += iconSize + iconGap
                }
            }
            if (showHealBuff) drawBuff(buffHealTex)
            // Satiety shows two icons; light hunger stays on at 80 or more, so heavy hunger shows
            // three icons in all.
            if (showFoodBuff) {
                drawBuff(buffEatUpTex)
                drawBuff(buffStaminaUpTex)
            }
            if (showGolodEasy) drawBuff(buffGolodEasyTex)
            if (showGolodHard) {
                drawBuff(buffGolodHardTex)
                drawBuff(buffStaminaLostTex)
            }
            if (showNoPvp) drawBuff(buffNoPvpTex)
            if (showRadiationBuff) drawBuff(buffRadTex)
            if (showWoundedDebuff) drawBuff(buffWoundedTex)
            if (showXp2Buff) drawBuff(buffXp2Tex)
            (batch as SpriteBatch).setColor(Color.WHITE)
        }
    }

    /**
     * Bottom-left x, y plus width and height in group coordinates, as returned by rectToScene.
     */
    private data class SceneRect(val x: Float, val y: Float, val w: Float, val h: Float)
    /**
     * Corners in slot-image pixels, with y counted from the top.
     */
    private data class SlotRect(val x0: Float, val y0: Float, val x1: Float, val y1: Float)
}
