package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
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
import com.belvofen.pzocore.ui.squad.SquadPanel

/**
 * Holds all HUD state in one object: scene2d widgets, dialogs, and per-frame bookkeeping for
 * input, aim, tutorial, death screen and casts.
 */
class Hud {

    /**
     * Виртуальные размеры UI. Все компоненты HUD строятся в этих координатах.
     */
    private companion object {
        /**
         * 1280x720 is a 16:9 layout. Components are placed in these units, and the viewport maps
         * them to the real window size.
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
        /**
         * 0.92 rad is about 52.7 degrees.
         */
        private const val SOFT_AIM_MAX_ANGLE_RAD = 0.92f
        /**
         * This equals VIRTUAL_WIDTH.
         */
        private const val SOFT_AIM_MAX_LATERAL = 1280f
    }

    // UI
    private var skin: Skin
    private val gameState: GameState

    /** Цель, захваченная мягким аимом. */
    private var softAimLockedTargetId: Int? = null
    /**
     * Nullable, so "no angle yet" stays distinct from an angle of 0 rad.
     */
    private var lastShootPadAimRad: Float? = null

    private val allgroup: Group
    private val shortMessage: ShortMessage
    /**
     * Each Texture field here holds native GPU memory that the garbage collector never frees. Each
     * one needs dispose() when the HUD is torn down.
     */
    private val mzaTex: Texture
    private val mzaTexGreen: Texture
    /** Диалог подсказок обучения. */
    private var tutorialDialog: MessageDialog? = null

    /** Иконка МЗА; может мигать зелёным. */
    private val mzaIcon: Image
    private var mzaBlinkT = 0f
    private var mzaBlinkOn = false

    /** Цель сигнала МЗА; null — цели нет. */
    private var mzaTargetSignalId: Int? = null

    // окно/масштабирование
    private var viewport: Viewport
    private val uiRoot: Group
    private val stage: Stage
    private val white1x1Tex: Texture
    private val hpGrimeTex: Texture
    // компоненты
    private val playerHudLeftTop: PlayerHudLeftTop
    private val chat: Chat
    private val inventory: InventoryDialog
    private val tradeDialog: TradeDialog
    private val repaTradeDialog: RepaTradeDialog
    private val personalStashDialog: PersonalStashDialog
    private val worldStashDialog: StashDialog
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
    private val pdaDialog: PdaDialog
    private val mzaDialog: MzaDialog

    // ===== Тренировочный квест =====
    private var tutorialStep: Int = 0
    private var tutorialMoveAcc: Float = 0f
    private var tutorialStarted: Boolean = false

    private val tutorialQuestZombieId: Int
    private val tutorialQuestItemsId: Int
    private val tutorialQuestArtId: Int

    private var tutorialQuestWasActive: Boolean = false

    // Ожидание экипировки оружия после квеста.
    private var tutorialWaitGunEquipAfterQuest: Boolean = false
    /**
     * Nullable, so "not recorded" stays distinct from any real id, including 0.
     */
    private var tutorialGunIdAtQuestStart: Int? = null
    private var tutorialShootHintShown: Boolean = false
    private var tutorialItemsHintShown: Boolean = false
    private var tutorialArtHintShown: Boolean = false

    // Текст подсказки о стрельбе.
    private val tutorialShootText: String
    // NPC диалог
    private val npcDialog: NpcDialog
    private val newItemMessage: NewItemMessage
    private var newItemsHooked: Boolean = false

    // image
    private val priv: Image
    private val privibros: Image
    private var privskill: Image
    private val imganom: Image


    // ===== Death overlay (экран смерти / возрождения) =====
    private val deathOverlay by lazy { buildDeathOverlay() }
    private var deathCountdownLabel: Label? = null
    private var deathCountdownRing: Actor? = null
    private var deathTitleLabel: Label? = null
    private var deathRespawnBtn: TextButton? = null

    /** Время старта ожидания помощи (мс), либо 0 если не запущено. */
    private var deathWaitHelpStartedAtMs: Long = 0
    private var deathWaitHelpBtn: TextButton? = null
    /** Запретили повторно трогать кнопки после выбора (одно действие за смерть). */
    private var deathChoiceLocked: Boolean = false
    /** Время появления экрана смерти (мс). */
    private var deathStartedAtMs: Long = 0

    /** Время последнего запроса подсказки о возрождении (мс) и его цель. */
    private var lastReviveHintAtMs: Long = 0
    private var lastReviveHintTargetId: Int = 0

    /** Флаг смерти в прошлом кадре. */
    private var deadLastFrame: Boolean = false

    // ===== Role-pick blessing overlay =====
    private val blessingOverlay by lazy { buildBlessingOverlay() }
    private var blessingCards: List<TextButton> = emptyList()
    private var blessingRoundIdActive: Int = 0
    private var blessingRevealDone: Boolean = false
    /** Кнопка закрытия оверлея. */
    private var blessingCloseBtn: TextButton? = null

    /** Пороги уровней для наград. */
    private val levelRewardReq: IntArray
    /** Уровни, для которых анонс уже показан. */
    private val levelRewardAnnounced = HashSet<Int>()

    // ---------- состояние ввода ----------
    private var touchpad: Touchpad? = null
    /** Клавиатура «ездила» в прошлом кадре — чтобы после отпускания WASD очистить представление стика. */
    private var wasKeyboardMoving = false

    /** Удержание кнопки стрельбы (сенсор / мышь). */
    private var shootHeld = false
    private var pcShootHeld = false
    private var shootHoldAcc = 0f
    /** true после первого выстрела за текущее удержание. */
    private var sentFirstShotThisHold = false

    /** Длительность непрерывного удержания кнопки стрельбы (сек). */
    private var shootHoldDuration = 0f

    /** Непрерывное смещение стика за пределы deadzone во время удержания (сек). */
    private var shootJoyDisplaceAcc = 0f
    private val MIN_HOLD_FOR_AUTO_FIRE: Float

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
    private val miniMapGroup: Group
    private val miniMapFrame: Image
    private val miniMapImage: Image
    private val miniMapFog: Image       // туман поверх миникарты
    private val miniHeroIcon: Image     // иконка героя на миникарте
    private val chatHistory = ArrayList<ChatHistoryMessage>()

    private val gameTimeLabel: Label
    private var lastDayNightText: String? = null
    /** Текущий день/ночь. */
    private var hudDayNightIsNight: Boolean? = null
    private val ammoIconBottom: Image
    private val ammoLabelBottom: Label
    private val ammoGroupBottom: Table
    private val miniMapFrameSize: Float
    private val miniMapInnerSize: Float
    private var miniMapZoom: Float
    /**
     * Nullable and reassignable. Before this reference is replaced or cleared, the old Texture
     * needs dispose(), or its GPU memory leaks.
     */
    private var fogTexture: Texture? = null
    private var miniMapFullDrawable: TextureRegionDrawable? = null


    private val fastSlotsTex: Texture
    private val fastSlotsBg: Image

    private val fastUseGroup: Group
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
    /**
     * Nullable, so "nothing sent yet" is distinct from a sent angle of 0 rad.
     */
    private var lastSentRad: Float? = null

    // Время без отправки ввода.
    private var idleSendAcc = 0f

    /** Запас хитбокса кнопки стрельбы. */
    private val SHOOT_BUTTON_HIT_MARGIN: Float

    // ---------- тайм-кастбар ----------
    /** Активен ли сейчас каст обыска ящика. */
    private var stashCastActive = false
    private var stashCastAcc = 0f

    private var stashCastTargetId = 0
    private val stashCastDuration: Float
    private val stashCastBar: ProgressBar
    private val stashCastLabel: Label
    private val stashCastWidget: Group

    // ---------- чат ----------
    private var lastLocalEchoText: String? = null
    /**
     * Long because a millisecond count passes Int.MAX_VALUE (2,147,483,647 ms) after about 24.8
     * days.
     */
    private var lastLocalEchoTimeMs: Long = 0L
}
