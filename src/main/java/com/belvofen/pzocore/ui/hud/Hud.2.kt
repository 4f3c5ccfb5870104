package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Button
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import com.badlogic.gdx.utils.viewport.Viewport
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.SpawnerLootBox
import com.belvofen.pzocore.mapobjects.StashBox
import com.belvofen.pzocore.mapobjects.units.Player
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
import com.belvofen.pzocore.ui.squad.SquadPanel
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.exchange.DismissExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.NewExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.SubmitExchangeRequestBin
import com.belvofen.pzoprotocol.squad.SquadInviteRequestBin
import com.belvofen.pzoprotocol.stash.OpenStashRequestBin

class Hud(skin: Skin, gameState: GameState) {
    private var miniMapZoom = 5f

    private val priv: Image
    private val imganom: Image
    private val privibros: Image
    private var privskill: Image
    val npcDialog: NpcDialog
    private val newItemMessage: NewItemMessage
    val chat: Chat

    var skin: Skin
    val gameState: GameState

    private val allgroup: Group

    private val shortMessage: ShortMessage

    private val mzaTex: Texture
    private val mzaTexGreen: Texture
    private var tutorialDialog: MessageDialog? = null
    private val mzaIcon: Image
    private var mzaTargetSignalId: Int? = null
    private var viewport: Viewport
    /** Корень HUD размером 1280×720. */
    private val uiRoot: Group
    val stage: Stage
    private val white1x1Tex: Texture
    private val hpGrimeTex: Texture
    private val playerHudLeftTop: PlayerHudLeftTop
    private var tutorialStep = 0
    private var tutorialMoveAcc = 0f
    private var tutorialStarted = false
    private val tutorialQuestZombieId = 100
    private val tutorialQuestItemsId = 101
    private val tutorialQuestArtId = 102
    private val tutorialShootText =
            "Чтобы стрелять, нужны патроны и оружие в слоте оружия.\n" +
            "Счётчик патронов — справа сверху, рядом с кнопками инвентаря и ПДА.\n\n" +
            "Цель в радиусе ствола подбирается сама — смотри красный маркер над целью.\n\n" +
            "На телефоне ходьба и стрельба — разные зоны: слева внизу джойстик движения, справа внизу зона «Огонь».\n" +
            "Коснись «Огня» и отклони стик в сторону цели; примерно через 0,3 секунды с отклонённым стиком начнутся выстрелы (полоска на кнопке покажет готовность). Отпусти зону — прицел и огонь выключатся.\n\n" +
            "На ПК удерживай ПКМ — прицел и стрельба по направлению курсора.\n\n" +
            "Полная справка: ПДА → Справка → раздел «Стрельба»."
    private val questTrackPanel: Table
    private val questTrackTitleLabel: Label
    private val questTrackBodyLabel: Label
    private val squadPanel: SquadPanel
    val playerInfoDialog: PlayerInfoDialog
    val inventory: InventoryDialog
    val tradeDialog: TradeDialog
    val repaTradeDialog: RepaTradeDialog
    val personalStashDialog: PersonalStashDialog
    private val worldStashDialog: StashDialog
    val postalDialog: PostalDialog
    private val exchangeDialog: ExchangeDialog
    private val exchangeRequestDialog: ExchangeRequestDialog
    private val squadInviteDialog: SquadInviteDialog
    val squadLeaveConfirmDialog: ConfirmDialog
    private val squadKickConfirmDialog: ConfirmDialog
    val skillsDialog: SkillsDialog
    val pdaDialog: PdaDialog
    private val adminPanelDialog: AdminPanelDialog
    val synthesisDialog: SynthesisDialog
    val chargeDialog: ChargeDialog
    val chargeStubDialog: ChargeStubDialog
    val synthesisStubDialog: SynthesisStubDialog
    val synthesisChoiceDialog: SynthesisChoiceDialog
    private val workbenchModifyDialog: WeaponModifyDialogSimple

    /** Окно MZA для сигнала. */
    val mzaDialog: MzaDialog

    private var newItemsHooked = false
    /**
     * The overlay is built on first access, which is when it is added to uiRoot. Because it is
     * added last, it draws above everything else in the HUD.
     */
    private val deathOverlay: Table by lazy { buildDeathOverlay() }
    private var lastReviveHintTargetId = -1
    private val blessingOverlay: Table by lazy { buildBlessingOverlay() }
    private var blessingCards: List<TextButton> = emptyList()
    internal var blessingRoundIdActive = 0
    internal var blessingRevealDone = false
    private var blessingCloseBtn: TextButton? = null
    private val levelRewardReq = intArrayOf(5, 10, 15, 20, 30, 50, 70, 100)
    private val levelRewardAnnounced = HashSet<Int>()
    var touchpad: Touchpad? = null
    private var shootHeld = false
    private var pcShootHeld = false
    private var shootHoldAcc = 0f
    private var sentFirstShotThisHold = false
    private var shootHoldDuration = 0f
    private var shootJoyDisplaceAcc = 0f
    private val MIN_HOLD_FOR_AUTO_FIRE = 0.2f
    private var reloadRequestedForEmptyMag = false
    private var resumeFireAfterReload = false

    // Мини-карта рисуется только внутри рамки (клиппинг по внутреннему квадрату).
    private val miniMapGroup = object : Group() {
        // Flush before clipping so sprites already queued by earlier actors are drawn unclipped.
        // Flush again before clipEnd so the map's own sprites are drawn while the scissor is still
        // active. clipEnd only runs when clipBegin returned true, which keeps the two calls
        // paired. With 180 and 163 the inset is (180 - 163) / 2 = 8.5 on each side.
        override fun draw(batch: Batch?, parentAlpha: Float) {
            val pad = (miniMapFrameSize - miniMapInnerSize) / 2f
            if (batch == null) return
            batch.flush()
            if (clipBegin(x + pad, y + pad, miniMapInnerSize, miniMapInnerSize)) {
                super.draw(batch, parentAlpha)
                batch.flush()
                clipEnd()
            }
        }
    }
    private val miniMapFrame: Image
    private val miniMapImage: Image
    private val miniMapFog: Image
    private val miniHeroIcon: Image
    private val chatHistory = ArrayList<ChatHistoryMessage>(15)
    private val gameTimeLabel: Label
    private val ammoIconBottom: Image
    private val ammoLabelBottom: Label
    private val ammoGroupBottom: Table
    /**
     * The init block reads these sizes in setOrigin, and Kotlin initialises properties in
     * declaration order. They must stay above init; moved below it, they would still read 0f
     * there.
     */
    private val miniMapFrameSize = 180f
    private val miniMapInnerSize = 163f
    private val fastSlotsTex: Texture
    private val fastSlotsBg: Image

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
        this.viewport = MobileUi.createUiViewport(1280f, 720f)
        uiRoot = Group().apply { setSize(1280f, 720f) }
        stage = Stage(this.viewport)

        // Белая текстура 1×1.
        val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pm.setColor(1f, 1f, 1f, 1f)
        pm.fill()
        white1x1Tex = Texture(pm)
        // Texture(Pixmap) uploads the pixels, so the pixmap can be disposed right after.
        pm.dispose()
        // Текстура «грязи» (grime) для полосы HP.
        val pm1 = Pixmap(128, 32, Pixmap.Format.RGBA8888)
        // With blending off, drawPixel writes the colour and alpha as given. A dark spot therefore
        // replaces the noise pixel with black at alpha 0.2–0.45 instead of darkening it.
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
            // Each spot is a filled circle of radius 5–16 around a random centre. For r = 5, the
            // pixels with xx² + yy² ≤ 25 are painted. Pixels outside the 128×32 image are skipped,
            // so spots near an edge are cut off.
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
        // Linear filtering keeps the small 128×32 texture smooth when it is stretched over the HP
        // bar.
        hpGrimeTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)

        playerHudLeftTop = PlayerHudLeftTop()
        // The first callback fires while typing. The second receives the text to send: it is
        // trimmed, blank input is dropped, and "/" commands still go to the server.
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
        synthesisChoiceDialog = SynthesisChoiceDialog(
            skin = this.skin,
            onSynthesis = {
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
        exchangeRequestDialog = ExchangeRequestDialog(
            skin = this.skin,
            gameState = this.gameState,
            onAccept = {
                val exId = this.gameState.exchangeRequestId
                if (exId <= 0) false
                else {
                    this.gameState.connection.send(
                        SubmitExchangeRequestBin(exId)
                    )
                    true
                }
            },
            onDecline = {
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
        squadPanel = SquadPanel(
            skin = this.skin,
            gameState = this.gameState,
            onLeaveSquad = {
                squadLeaveConfirmDialog.setOnResult {
                    val h = this.gameState.hero ?: return@setOnResult
                    this.gameState.connection.send(
                        com.belvofen.pzoprotocol.squad.SquadLeaveRequestBin(h.playerId)
                    )
                }
                squadLeaveConfirmDialog.show(this.stage)
            },
            onKickMember = { memberId, memberName ->
                squadKickConfirmDialog.setOnResult {
                    this.gameState.connection.send(
                        com.belvofen.pzoprotocol.squad.SquadKickRequestBin(memberId)
                    )
                }
                squadKickConfirmDialog.titleLabel.setText("Исключить из отряда")
                val body = squadKickConfirmDialog.contentTable.children.filterIsInstance<Label>().firstOrNull()
                body?.setText("Исключить игрока $memberName из отряда?")
                squadKickConfirmDialog.show(this.stage)
            }
        )
        playerInfoDialog = PlayerInfoDialog(
            skin = this.skin,
            gameState = this.gameState,
            hud = this,
            onExchange = { targetId ->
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
            onInviteSquad = { targetId ->
                this.gameState.connection.send(
                    SquadInviteRequestBin(playerId = targetId)
                )
                showMessage("приглашение в отряд отправлено")
            }
        )

        skillsDialog = SkillsDialog(allgroup, this.gameState, this.skin, this)
        pdaDialog = PdaDialog(this.gameState, this.skin, this)
        mzaDialog = MzaDialog(this.gameState, this.skin, this)

        npcDialog = NpcDialog(
            this.skin, this, this.gameState,
            { npc ->
                tradeDialog.setTraderId(npc)
                tradeDialog.show(this.stage)
            },
            { npc ->
                // Запоминаем NPC и запрашиваем открытие личного сундука
                gameState.lastOpenStashNpcId = npc
                personalStashDialog.lockClicks()
                gameState.connection.sendPriority(OpenStashRequestBin(npc))
                personalStashDialog.show(this.stage)

            },
            { npc ->
                repaTradeDialog.setTraderId(npc)
                repaTradeDialog.show(this.stage)
            }
        )

        newItemMessage = NewItemMessage(this.skin)

        priv = Image(Texture("privibros.png"))
        // privibros shares the drawable of priv rather than loading the texture again.
        privibros = Image(priv.drawable)
        privibros.setPosition(650f, 150f)
        privibros.isVisible = false
        privskill = Image(Texture("privibrosskil.png"))
        imganom = Image(Texture("anomalydanger.png")).apply {
            setPosition(758f, 258f)
            isVisible = false
        }
        miniMapFrame = Image(Texture("ui/mapfon.png"))
        miniMapImage = Image().apply { isVisible = false }
        miniMapFog = Image().apply { isVisible = false }
        miniHeroIcon = Image(Texture("pda/pxy.png")).apply {
            setSize(9f, 9f)
            color = Color(0.85f, 0.85f, 0.85f, 0.85f)
            isVisible = false
        }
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
        // The block is laid out at 225×63 before fastUseGroup is scaled from its bottom-left
        // corner.
        fastUseGroup = Group().apply { setSize(225f, 63f) }
        fastUseParentTable = Table().apply {
            setFillParent(true)
            touchable = Touchable.childrenOnly
            setUpFastUseBlock()
            // The block expands but does not fill, so it keeps its own size. It sits at the bottom
            // of a full-screen table with a 20 px pad.
            add(fastUseGroup).pad(20f).expand(true, true).fill(false, false).bottom()
        }
        // Each press starts a new hold, so all hold timers and the first-shot flag are reset
        // first.
        rightDownButtons = RightDownPanel(
            this.skin,
            shootDown@{
                if (isHeroDeadClient()) return@shootDown
                val hero = this.gameState.hero ?: return@shootDown
                val pl = this.gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
                shootHeld = false
                shootJoyDisplaceAcc = 0f
                shootHoldAcc = 0f
                shootHoldDuration = 0f
                sentFirstShotThisHold = false
                reloadRequestedForEmptyMag = false
                // Attack is entered only with a gun equipped and when the player is not already
                // attacking, shooting, walking or running.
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
                    hero.reload()
                }
            },
            {
                // On release, only Attack or Shoot fall back to IDLE. Other states, such as
                // Reloading or Dead, are left alone.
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
                // Pressing reload during a reload does nothing.
                if (pl?.currentState is Player.State.Reloading) return@reload
                if (hero.inventory.gun != null) {
                    // Перезаряжаем, только если магазин не полон.
                    if (hero.inventory.gun?.bullets != hero.inventory.gun?.template?.oboima) {
                        if (!hero.hasAmmoForEquippedGun()) {
                            showMessage("Кончились патроны")
                            return@reload
                        }
                        // Hold flags are cleared so that a held fire input does not continue into
                        // the reload.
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
                    // A null object is neither type, so it also takes the direct pick-up path. In
                    // the else branch obj is non-null.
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
                // Targeting yourself does nothing. A dead player waiting for help gets the revive
                // prompt; any other player gets the info window.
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
                val dialogId = target.dialogId ?: return@talk
                npcDialog.openDialog(dialogId)
                npcDialog.show(this.stage)
                // Tutorial steps advance 1 → 2 when the inventory opens and 2 → 3 on the first
                // talk with "guide".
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
                val target = hero.targetDialogMapObject as? Player
                // A dead player in dialog range takes priority over opening synthesis.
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
                val target = hero.targetDialogMapObject as? Player
                // A dead player in dialog range takes priority over opening the workbench.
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
            {},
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
                // A pending offer moves into the active round once, and the game state's copy is
                // cleared so it is not taken again.
                if (blessingRoundIdActive <= 0 && this.gameState.blessingOfferRoundId > 0) {
                    blessingRoundIdActive = this.gameState.blessingOfferRoundId
                    this.gameState.blessingOfferRoundId = 0
                }
                // Reopening always starts unrevealed: the close button is hidden and every card is
                // drawn face down.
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
                    if (n != null && (n.equals("Admin", true) || n.equals("Orwin", true))) {
                        adminPanelDialog.show(this.stage)
                    }
                }
            }
        )
        downPanel = DownLeftPanel(this.skin, this.gameState)
        lastState = JoystickState(null, 0f, 0f)
        // The stage replaces any earlier input processor.
        Gdx.input.inputProcessor = stage
        stage.addActor(uiRoot)
        uiRoot.addActor(playerHudLeftTop)
        playerHudLeftTop.relayout()
        allgroup.addActor(imganom)
        allgroup.addActor(privibros)
        rightTopButtons.attachTimeLabel(gameTimeLabel)
        rightTopButtons.attachWeaponAmmoTable(ammoGroupBottom)
        uiRoot.addActor(rightTopButtons)
        // Scaling around the top-right origin keeps the panel pinned to that corner.
        val topS = MobileUi.topRightHudScale()
        rightTopButtons.setTransform(true)
        rightTopButtons.setOrigin(Align.topRight)
        rightTopButtons.setScale(topS)
        // childrenOnly lets touches on the panel's empty area pass through to what lies beneath.
        rightDownButtons.touchable = Touchable.childrenOnly
        uiRoot.addActor(rightDownButtons)
        rightDownButtons.name = "no_click_sound"
        val joyS = MobileUi.rightHudScale()
        // Margin and size scale together. For example, a scale of 1.25 gives a 300×300 pad at (30,
        // 30).
        val jx = 24f * joyS
        val jy = 24f * joyS
        val js = 240f * joyS
        touchpad = RelativeTouchpad(0f, skin).apply {
            setBounds(jx, jy, js, js)
            // Without a background only the knob is drawn.
            this.style.background = null
            name = "no_click_sound"
            color.a = 0.65f
        }

        uiRoot.addActor(touchpad)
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

        setupMiniMapHud()
        val mapS = MobileUi.minimapScale()
        miniMapGroup.setTransform(true)
        // The origin is the top-left corner of the frame, so a scaled minimap stays anchored
        // there.
        miniMapGroup.setOrigin(0f, miniMapFrameSize)
        miniMapGroup.setScale(mapS)

        updateGameTimeLabel()
        uiRoot.addActor(allgroup)
        mzaIcon.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                if (!isHeroDeadClient()) {
                    val sigId = mzaTargetSignalId ?: return
                    mzaDialog.openForSignal(sigId)
                }
            }
        })
        squadPanel.setPosition(12f, 488f)
        uiRoot.addActor(squadPanel)
        questTrackPanel.clear()
        questTrackPanel.add(questTrackTitleLabel).width(210f).left().row()
        questTrackPanel.add(questTrackBodyLabel).width(210f).left().padTop(4f)
        questTrackPanel.pack()
        questTrackPanel.setPosition(10f, 290f)
        uiRoot.addActor(questTrackPanel)
        rightTopButtons.postalButton.isVisible = false
        uiRoot.addActor(chat)
        // Короткий баннер поверх квестов и чата.
        uiRoot.addActor(shortMessage)
        // Overlay выбора благословения — поверх HUD; открывается отдельной кнопкой.
        uiRoot.addActor(blessingOverlay)

        // This actor is a per-frame hook attached to the HUD tree. The hero may still be null when
        // the HUD is built, so the new-items listener is attached on the first frame a hero
        // exists. The flag makes sure it is attached only once.
        uiRoot.addActor(object : Actor() {
            override fun act(delta: Float) {
                super.act(delta)
                if (!newItemsHooked) {
                    val h = this@Hud.gameState.hero
                    if (h != null) {
                        h.setOnNewItemsListener(newItemsListener(this@Hud))
                        newItemsHooked = true
                    }
                }
                updateMzaHud(delta)
                updateRadiationDetectors(delta)
                // Вне обучающей карты сбрасываем состояние туториала.
                if (!isTutorialMap()) {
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

        stage.addListener(object : InputListener() {
            // Returning false lets other listeners still receive the Enter key.
            override fun keyUp(event: InputEvent, keycode: Int): Boolean {
                // Enter отправляет сообщение в чат, только пока герой жив.
                if (keycode == Input.Keys.ENTER && !isHeroDeadClient()) {
                    chat.sendMessage()
                }
                return false
            }
        })
        // A capture listener sees the touch before the hit actor's own listeners. It always
        // returns false, so it only plays a sound and never consumes the event.
        stage.addCaptureListener(object : InputListener() {
            // Walks up the parent chain from target, so a hit on any descendant of exclude counts.
            // A null exclude matches nothing.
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
                // Only touchable actors are hit-tested. A touch on empty space returns early
                // without a sound.
                val t = stage.hit(x, y, true) ?: return false
                // touchpad is a var, so it cannot be smart-cast; the !! relies on the null check
                // just before it in the same expression.
                if (isUnder(t, rightDownButtons) || (touchpad != null && isUnder(t, touchpad!!))) return false
                if (t is Button) Sounds.playClick()
                return false
            }
        })

    }
    var SHOOT_BUTTON_HIT_MARGIN = 20f
    private var stashCastDuration = 2f
    // Полоса прогресса открытия тайника с подписью поверх.
    private var stashCastWidget = Group().apply {
        width = 320f
        height = 44f
        isVisible = false
        // Progress runs from 0 to 1 in steps of 0.01.
        this@Hud.stashCastBar = ProgressBar(0f, 1f, 0.01f, false, ProgressBar.ProgressBarStyle().apply {
            background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0.65f))
            knobBefore = DrawUtils.generateDrawableColor(Color(0.85f, 0.80f, 0.40f, 0.95f))
        }).apply {
            setBounds(0f, 0f, 320f, 44f)
        }
        addActor(this@Hud.stashCastBar)
        // The label ignores touches so it does not block the bar underneath.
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
}
