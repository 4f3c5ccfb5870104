package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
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
import com.belvofen.pzocore.mapobjects.SpawnerLootBox
import com.belvofen.pzocore.mapobjects.StashBox
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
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
import com.belvofen.pzocore.utils.MobileTextInputFix
import com.belvofen.pzoprotocol.stash.OpenWorldStashRequestBin
import ktx.scene2d.Scene2DSkin

/**
 * Builds the in-game HUD on its own Stage and drives it each frame from GameState. Shoot input,
 * reload, tutorial hints, server popups, the death overlay, the stash-open cast and the context
 * action button are all resolved in act().
 */
class Hud(
    private val gameState: GameState,
) {

    private var softAimLockedTargetId: Int? = null
    private var lastShootPadAimRad: Float? = null

    private val shortMessage: ShortMessage
    /**
     * The viewport is sized once from the screen size at construction. Every initializer below
     * that takes stage must stay declared after this line, because Kotlin runs property
     * initializers in declaration order.
     */
    private val stage = Stage(FitViewport(Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat()))

    // --- HUD root components ---
    // Левый верхний блок HUD
    private val playerHudLeftTop = PlayerHudLeftTop(stage, gameState)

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
    /**
     * Holds indices into levelRewardReq that already raised a popup, so each reward is announced
     * at most once for the lifetime of this Hud.
     */
    private val levelRewardAnnounced = HashSet<Int>()

    private var wasKeyboardMoving = false
    private var shootHeld = false
    private var pcShootHeld = false
    private var shootHoldAcc = 0f
    // Требуем короткой удержки на ход/геймпад, чтобы исключить ложные автоповторы
    private var shootHoldDuration = 0f
    private var shootJoyDisplaceAcc = 0f
    /**
     * Minimum hold in seconds before weapons other than pistol and machine_gun fire follow-up
     * shots after the first.
     */
    private val MIN_HOLD_FOR_AUTO_FIRE = 0.1f // ~100 мс
    private var reloadRequestedForEmptyMag = false
    private var reloadStateEnterMs: Long = 0L
    private var resumeFireAfterReload = false
    private var wasReloadingLastFrame: Boolean = false
    private var moveSuppressedByShoot: Boolean = false
    private var moveSuppressedByAim: Boolean = false
    private var lastSafeZoneShootHintMs: Long = 0L

    private val miniMapGroup = object : Group() {}.apply {
        isVisible=false
        setPosition(Gdx.graphics.width.toFloat() - 290f, Gdx.graphics.height.toFloat() - 250f)
        setSize(280f, 240f)
    }

    // --- Bottom ammo indicator ---
    private val ammoIconBottom = Image()
    private val ammoLabelBottom = Label("0/0", Scene2DSkin.defaultSkin).apply { setFontScale(0.7f) }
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
    private val stashCastBar = ProgressBar(0f, 1f, 0.01f, false, Scene2DSkin.defaultSkin).apply {
        isVisible = false
        value = 0f
    }
    /**
     * npcDialog, newItemMessage, rightDownButtons and shortMessage are assigned here rather than
     * inline, so they must not be read by any property initializer above.
     */
    init {
        npcDialog = NpcDialog(gameState, stage)
        newItemMessage = NewItemMessage()

        fastUseParentTable.background = null

        // The fast-slot table is handed to the panel only after its background is cleared.
        rightDownButtons =
            RightDownPanel(
                inventory = inventory,
                fastUsePanel = fastUseParentTable,
            )

        rightDownButtons.actionButtonState = RightDownPanel.ActionButtonState.None

        shortMessage = ShortMessage()
        shortMessage.height = 35f
        shortMessage.pack()
    }

    /**
     * Runs once per frame and returns early with no hero. The order of the steps matters: fire
     * intent is resolved first, reload edges next, then stage.act. While the hero is dead, the
     * method returns before movement, stash cast and dialog updates.
     */
    fun act(delta: Float) {
        val hero = gameState.hero ?: return
        val heroObject = gameState.remoteObjectProcessor.getObject(hero.playerId)

        val pl = heroObject as? Player

        // Во время устранения заклинивания сбрасываем удержание огня.
        if (pl?.currentState is Player.State.Unjamming && (shootHeld || pcShootHeld)) {
            shootHeld = false
            pcShootHeld = false
            shootHoldDuration = 0f
            shootHoldAcc = 0f
            sentFirstShotThisHold = false
        }

        handlePcShootInput(hero, pl)
        val inSafeZone = pl != null && isClientSafeZone(gameState.currentMapId, pl.x, pl.y)
        val wasShootHeld = shootHeld
        val mobileShootPressed = isShootButtonActuallyPressed()
        val joyOffset01 = rightDownButtons.shootJoyOffsetLen01
        // Мобильный огонь: джойстик стрельбы нужно удерживать за дедзоной FIRE_START_HOLD_SEC секунд.
        val FIRE_START_OFFSET_DEADZONE = 0.82f
        // Mobile fire needs the joystick held at or beyond 0.82 of its travel for 0.30 s straight.
        // Dropping below the deadzone or releasing restarts the count. For example, 0.15 s held
        // gives a charge indicator of 0.5, and firing starts at 0.30 s.
        val FIRE_START_HOLD_SEC = 0.30f
        if (mobileShootPressed && joyOffset01 >= FIRE_START_OFFSET_DEADZONE) {
            shootJoyDisplaceAcc += delta
        } else {
            // Если кнопка не зажата или джойстик в дедзоне, начинаем с нуля
            shootJoyDisplaceAcc = 0f
        }
        // Индикатор показывает прогресс удержания.
        rightDownButtons.shootChargeProgress =
            if (mobileShootPressed) (shootJoyDisplaceAcc / FIRE_START_HOLD_SEC).coerceIn(0f, 1f) else 0f
        // Only the mobile path is gated by the charge hold. PC fire through pcShootHeld counts as
        // wanting fire immediately.
        val mobileCanFire = mobileShootPressed && shootJoyDisplaceAcc >= FIRE_START_HOLD_SEC
        val rawWantsFire = mobileCanFire || pcShootHeld
        // В безопасной зоне полностью блокируем стрельбу.
        val shouldFire = rawWantsFire && !inSafeZone
        shootHeld = shouldFire
        if (inSafeZone) {
            shootJoyDisplaceAcc = 0f
            rightDownButtons.shootChargeProgress = 0f
        }
        // The "safe zone" message repeats at most once per 2200 ms while fire is pressed inside
        // the zone.
        if (inSafeZone && (mobileShootPressed || pcShootHeld)) {
            val nowMs = System.currentTimeMillis()
            if (nowMs - lastSafeZoneShootHintMs >= 2200L) {
                lastSafeZoneShootHintMs = nowMs
                showMessage("Вы в безопасной зоне")
            }
        }
        // Movement is stopped once, on the first frame of a fire hold. The send accumulators are
        // zeroed so the stop is not followed by a stale movement update.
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
        if (!shouldFire && wasShootHeld) {
            shootHoldAcc = 0f
            shootHoldDuration = 0f
            sentFirstShotThisHold = false
        }

        // Прицеливание, пока зажата кнопка стрельбы
        hero.isAiming = mobileShootPressed || pcShootHeld

        // Aiming follows the pressed button even in a safe zone, where shooting itself is blocked.
        // The touch direction falls back from the live joystick, to the last pad direction, to the
        // raw aim, and finally to the player's facing.
        if (hero.isAiming) {
            // Тач-прицел: в приоритете текущий вектор мобильной кнопки, затем последнее валидное
            // направление мобильного прицела (удержание курса), затем сервер/rawAim.
            val touchAim = if (mobileShootPressed)
                rightDownButtons.shootJoyAimRad ?: lastShootPadAimRad ?: hero.rawAimDirectionRad ?: pl?.direction
            else null
            // Без мобильной кнопки на ПК курс берём из мыши.
            val mouseAim = if (pcShootHeld && !mobileShootPressed) mouseAimDirectionRad(pl) else null
            updateAimDirection(hero, touchAim ?: mouseAim)
        } else {
            hero.aimDirectionRad = null
            hero.rawAimDirectionRad = null
            softAimLockedTargetId = null
            lastShootPadAimRad = null
            if (!isHeroDeadClient() && hero.inventory.gun != null && pl != null) {
                // Автовыбор ближайшей цели в пределах дальности оружия.
                val gun = hero.inventory.gun!!
                // The weapon range plus bonus is clamped to 50..1590 before picking the nearest
                // target. Soft-aim state is cleared whenever aiming stops.
                val range = (gun.template.dalnostrel + hero.weaponRangeBonus).coerceIn(50f, 1590f)
                hero.targetShootId = pickNearestShootTargetId(hero, pl, range)
            } else {
                hero.targetShootId = null
            }
        }

        // При новом удержании стрельбы разрешаем немедленно выстрелить первый раз
        if (shootHeld && !wasShootHeld && !isHeroDeadClient()) {
            shootHoldAcc = 0f
            shootHoldDuration = 0f
            sentFirstShotThisHold = false
        }

        // This is the firing path. Nothing fires while dead, while in the Reloading state, or
        // without a gun. shootHoldDuration grows only on frames that reach this branch.
        val heroGun = hero.inventory.gun
        if (shootHeld && !isHeroDeadClient() && !(pl?.currentState is Player.State.Reloading) && heroGun != null) {
            // Если пользователь успел перезарядиться между кадрами, снимаем блокировку немедленно
            if (heroGun.bullets > 0) reloadRequestedForEmptyMag = false

            // Копим длительность удержания
            shootHoldDuration += delta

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
                // The first shot of a hold goes out on the same frame, without waiting for the
                // period. With an empty magazine the flag stays false, and the empty-magazine
                // reload below takes over.
                val gunNow = hero.inventory.gun
                if (gunNow != null && gunNow.bullets > 0) {
                    sendShotWithLocalAnim(hero, pl)
                    sentFirstShotThisHold = true
                    shootHoldAcc = 0f
                }
            } else {
                shootHoldAcc += delta
                // Следующие выстрелы очереди — только если allowFollowUpBurst
                if (allowFollowUpBurst) {
                    // The period is the gun's fireRate floored at 0.05 s, so at most 20 shots per
                    // second. Subtracting it instead of resetting keeps the remainder. With period
                    // 0.1 and a 0.35 s machine-gun frame, two shots go out and 0.15 carries to the
                    // next frame. Other guns fire one shot per frame at most.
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
                                // reloadRequestedForEmptyMag keeps reload() from being sent every
                                // frame for the same empty magazine. It is cleared once the gun
                                // has bullets again outside the Reloading state.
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
        // Letting go of fire outside a reload drops any pending auto-resume. During a reload the
        // flag is kept so a release and re-press can still resume.
        if (!wantsFireInput && !(pl?.currentState is Player.State.Reloading)) {
            resumeFireAfterReload = false
        }

        // Если обойма пуста, а патронов достаточно — запускаем перезарядку и запоминаем,
        // что после завершения перезарядки нужно продолжить стрельбу, если кнопка всё ещё удержана
        if (heroGun != null && heroGun.bullets <= 0 && hero.hasAmmoForEquippedGun()) {
            // This empty-magazine reload runs even without a fire hold. Resume is requested if
            // fire is pressed now or was held at the start of this frame.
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
            val bullets = gameState.hero?.inventory?.gun?.bullets ?: 0
            if (bullets > 0) {
                reloadRequestedForEmptyMag = false
            }
        }

        // Запоминаем момент входа в перезарядку
        val reloadingNow = pl?.currentState is Player.State.Reloading
        // A value of 0 marks "not reloading". The timestamp is taken only on the first reloading
        // frame and is not moved while the state lasts.
        if (reloadingNow) {
            if (reloadStateEnterMs == 0L) {
                reloadStateEnterMs = System.currentTimeMillis()
            }
        } else {
            reloadStateEnterMs = 0L
        }

        // При завершении перезарядки — автоматически продолжить стрельбу, если кнопка удержана и есть патроны
        if (wasReloadingLastFrame && !reloadingNow) {
            // Acts on the falling edge of Reloading, compared with the previous frame's value
            // before it is overwritten below. Resume needs the flag, fire still pressed, not being
            // in a safe zone, and bullets in the gun.
            val canResume = resumeFireAfterReload && (isShootButtonActuallyPressed() || pcShootHeld) && !inSafeZone
            if (canResume) {
                // Восстанавливаем кд и логику удержки, чтобы интуитивно продолжилось
                val g = hero.inventory.gun
                if ((g?.bullets ?: 0) > 0) {
                    // Forcing shootHeld here keeps movement suppressed for the rest of this frame.
                    // Clearing sentFirstShotThisHold lets the next frame fire immediately, because
                    // the new-hold reset will not trigger while wasShootHeld is true.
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

        stage.act(delta)
        MobileTextInputFix.afterStageAct(stage)

        // Бег у игрока: по умолчанию обычная скорость, удержание Shift включает бег.
        val shiftHeld = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT)
        // Мёртвому флаг бега не обновляем
        if (!isHeroDeadClient()) hero.isShiftRunHeld = shiftHeld

        // --- Обучение: обработка этапов (клиент) ---
        if (isTutorialMap()) {
            // tutorialStarted is never cleared in this method, so the movement hint appears once
            // per Hud.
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
                    // Step 1 needs 2.0 s of continuous Walk state. Any non-walking frame resets
                    // the counter.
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
                // The shooting hint is edge-triggered on the zombie quest appearing. The shown
                // flag stops it from repeating when the quest comes and goes again.
                if (qActive && !tutorialQuestWasActive && !tutorialShootHintShown) {
                    showTutorial(tutorialShootText)
                    tutorialShootHintShown = true
                }
                tutorialQuestWasActive = qActive

                // Подсказка про снятие предметов с коробки: показываем при активном квесте предметов
                val itemsActive = heroQ.quests.contains(tutorialQuestItemsId)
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
            // Leaving the tutorial map re-arms the quest hints, so they show again on return.
            tutorialQuestWasActive = false
            tutorialShootHintShown = false
            tutorialItemsHintShown = false
            tutorialArtHintShown = false
        }

        // Разбор очереди pending-поп-апов по мере поступления с сервера
        // Событийный подход: просто вытаскиваем события
        while (true) {
            // Drains every queued popup in arrival order. Popups queued later in this frame,
            // including level-reward notices, are shown on the next frame.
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
                for (i in levelRewardReq.indices) {
                    if (hc.level >= levelRewardReq[i] && !hc.levelRewardsClaimed.contains(i)) {
                        // HashSet.add returns false for an index already announced, which limits
                        // the popup to once per reward. Index i matches both levelRewardReq[i] and
                        // the claimed index i.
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
        if (g == null) {
            ammoGroupBottom.isVisible = false
        } else {
            ammoGroupBottom.isVisible = true
            // Иконка текущего оружия
            try {
                // If the image lookup throws, the previous drawable is left in place.
                ammoIconBottom.drawable = ItemsRepo.getImage(g.template.typeItem).drawable
            } catch (_: Exception) {}
            val amountText = gameState.hero!!.totalAmmoCountForEquippedGun()
            ammoLabelBottom.setText("${g.bullets}/${amountText}")
        }

        // Death overlay countdown (5/10 sec)
        if (isHeroDeadClient()) {
            // While dead, blocking dialogs are closed and the overlay is raised to the front every
            // frame.
            closeAllBlockingDialogsWhenDead()
            getDeathOverlay().toFront()
            // The countdown start and the choice lock are set on the first dead frame only.
            if (!deadLastFrame) {
                deathStartedAtMs = System.currentTimeMillis()
                deathWaitHelpStartedAtMs = 0L
                deathChoiceLocked = false
            }
            deadLastFrame = true

            rightDownButtons.reloadButtonIsVisible = false
            rightDownButtons.actionButtonState = RightDownPanel.ActionButtonState.None

            getDeathOverlay().isVisible = true

            val hero = gameState.hero
            // Respawn wait is 5 s with premium, otherwise 10 s. Elapsed time is truncated to whole
            // seconds: 3.7 s into a 10 s wait shows 7, and the ring shows 0.7.
            val total = if (hero?.premiumActive == true) 5 else 10
            val elapsed = ((System.currentTimeMillis() - deathStartedAtMs) / 1000L).toInt()
            val left = (total - elapsed).coerceAtLeast(0)
            val waitingHelp = pl?.waitingForHelp == true
            // The help wait is a 30 s countdown measured from the first frame waitingForHelp is
            // seen, and the choice buttons are hidden during it.
            if (waitingHelp) {
                if (deathWaitHelpStartedAtMs == 0L) deathWaitHelpStartedAtMs = System.currentTimeMillis()
                val helpElapsed = ((System.currentTimeMillis() - deathWaitHelpStartedAtMs) / 1000L).toInt()
                val helpLeft = (30 - helpElapsed).coerceAtLeast(0)
                deathTitleLabel?.setText("Ожидаем помощи")
                deathCountdownLabel?.setText(helpLeft.toString())
                (deathCountdownRing as? DeathCountdownRingActor)?.setProgress01((helpLeft / 30f).coerceIn(0f, 1f))
                // At 3 s or less the digit pulses between 0.84 and 1.16 scale. sin(ms / 120) gives
                // a cycle of about 754 ms.
                deathCountdownLabel?.setFontScale(if (helpLeft <= 3) 1f + (kotlin.math.sin(System.currentTimeMillis() / 120.0) * 0.16f).toFloat() else 1f)
                deathRespawnBtn?.isVisible = false
                deathWaitHelpBtn?.isVisible = false
            } else {
                deathTitleLabel?.setText("Ожидание возрождения")
                deathCountdownLabel?.setText(left.toString())
                (deathCountdownRing as? DeathCountdownRingActor)?.setProgress01((left.toFloat() / total).coerceIn(0f, 1f))
                deathCountdownLabel?.setFontScale(if (left <= 3) 1f + (kotlin.math.sin(System.currentTimeMillis() / 120.0) * 0.16f).toFloat() else 1f)
                // The respawn and wait-for-help buttons appear only after the countdown hits 0 and
                // no choice has been locked.
                val canChoose = left <= 0 && !deathChoiceLocked
                deathRespawnBtn?.isVisible = canChoose
                deathRespawnBtn?.isDisabled = !canChoose
                deathWaitHelpBtn?.isVisible = canChoose
                deathWaitHelpBtn?.isDisabled = !canChoose
            }


            // Блок ожидания работает независимо от действий смерти: клавиши/камера/интеракции ниже не доходят.
            setMiniMapVisible(false)

            // Returning here skips movement, stash cast, the action button and dialog updates
            // while dead. stage.act has already run above.
            return
        } else {
            deadLastFrame = false
            getDeathOverlay().isVisible = false
            deathWaitHelpStartedAtMs = 0L
            deathChoiceLocked = false
            maybeShowReviveHint(pl)
        }

        // Кнопка благословений: видна, если есть активный раунд (включая повторный через клик)
        rightTopButtons.setBlessingVisible(gameState.blessingOfferRoundId > 0 || blessingRoundIdActive > 0)
        // The blessing button blinks while a round is offered or active and the blessing overlay
        // is not open.
        rightTopButtons.setBlessingBlink((gameState.blessingOfferRoundId > 0 || blessingRoundIdActive > 0) && !getBlessingOverlay().isVisible)

        // Кнопка наград по уровням: видна если есть хоть одна доступная и неполученная награда
        run {
            val h = gameState.hero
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
            val isAdmin = player?.let { it.name.equals("Admin", ignoreCase = true) || it.name.equals("Keeper", ignoreCase = true) } == true
            rightTopButtons.setAdminPanelVisible(isAdmin)
        }

        // Inline-окно запроса обмена
        if (gameState.exchangeRequestPending && gameState.exchangeRequestId > 0) {
            // A request is shown only when the dialog is not on a stage. The pending flag is
            // cleared only on show, so a request that arrives while the dialog is open waits.
            if (exchangeRequestDialog.stage == null) {
                exchangeRequestDialog.setWindow(gameState.exchangeRequestPlayerName)
                exchangeRequestDialog.show(stage)
                gameState.exchangeRequestPending = false
            }
        }
        // Приглашение в отряд
        if (gameState.squadInvitePending && squadInviteDialog.stage == null) {
            // An invite that arrives while the dialog is open stays pending until the dialog
            // leaves the stage.
            squadInviteDialog.setWindow(gameState.squadInviteFromName)
            squadInviteDialog.show(stage)
            gameState.squadInvitePending = false
        }
        // Панель отряда
        squadPanel.isVisible = gameState.squadMemberIds.isNotEmpty()
        // The squad panel refreshes only while there is at least one squad member.
        if (squadPanel.isVisible) squadPanel.refresh()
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
        // Movement input is skipped during a fire hold. Aiming without firing stops the hero once,
        // and after that keyboard movement takes priority over the joystick.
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
            // The cast is cancelled if the target is no longer a StashBox or SpawnerLootBox, or
            // the hero's Player is missing.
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
                // The distance limit is 140 units, compared squared (19600) to skip the square
                // root. The cast also stops on death or when canContinueStashCast rejects it.
                if (cantContinue) {
                    cancelStashOpenCast()
                } else {
                    stashCastAcc += delta
                    val t = (stashCastAcc / stashCastDuration).coerceIn(0f, 1f)
                    stashCastBar.setValue(t)
                    if (t >= 1f) {
                        // The bar fills over 2.0 s, so 1.0 s shows 0.5. The target id is copied
                        // before cancelStashOpenCast runs, so the request carries the target of
                        // this cast.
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
            // The reload button shows only while the magazine holds fewer bullets than the gun's
            // oboima.
            rightDownButtons.reloadButtonIsVisible = true
        } else {
            rightDownButtons.reloadButtonIsVisible = false
        }

        // Зона синтеза
        val inSynthesis = pl?.x ?: 0f in 15300f..15850f && pl?.y ?: 0f in 130f..511f&&
            Math.hypot((pl!!.x - 15505.0).toDouble(), (pl!!.y - 482.0).toDouble()) <= 50

        // A null player becomes 0 and fails the first range check, so the !! calls are never
        // reached. Inside the box, the position must also be within 50 units of (15505, 482). The
        // box stops at y 511, which cuts off the top of that circle.
        gameState.inSynthesisZone = inSynthesis
        refreshWorkbenchZone(pl)
        val inWorkbench = gameState.inWorkbenchZone
        // The priority order is Take, then the synthesis zone, then the workbench, then a dialog
        // target, then Sit when IDLE, then None.
        if (hero.targetItemId != null) {
            // Взятие предмета имеет приоритет над любыми окнами действий
            rightDownButtons.actionButtonState=RightDownPanel.ActionButtonState.Take
        } else {
            if (inSynthesis) {
                // Синтез — независимо от наличия таргета на объект диалога
                rightDownButtons.actionButtonState=RightDownPanel.ActionButtonState.Synthesis
            } else if (inWorkbench) {
                rightDownButtons.actionButtonState=RightDownPanel.ActionButtonState.Workbench
            } else {
                if (hero.targetDialogMapObject != null) {
                    // Мёртвый чужой игрок — кнопка Synthesis, иначе — кнопка разговора
                    val targetPlayer = hero.targetDialogMapObject as? Player
                    // A dead Player other than the hero gets the Synthesis button instead of Talk.
                    if (targetPlayer != null && targetPlayer.id != hero.playerId && targetPlayer.currentState is Player.State.Dead) {
                        rightDownButtons.actionButtonState=RightDownPanel.ActionButtonState.Synthesis
                    } else {
                        rightDownButtons.actionButtonState=RightDownPanel.ActionButtonState.Talk
                    }

                } else {
                    // Таргета нет — в покое кнопка Сесть
                    if (pl?.currentState is Player.State.IDLE) {
                        rightDownButtons.actionButtonState=RightDownPanel.ActionButtonState.Sit
                    } else {
                        rightDownButtons.actionButtonState=RightDownPanel.ActionButtonState.None
                    }
                }
            }
        }


        // Обновляем окна HUD
        npcDialog.act(delta)
        tradeDialog.act(delta)
        inventory.act(delta)
        exchangeDialog.act(delta)

        synthesisDialog.act(delta)
        chargeDialog.act(delta)
        postalDialog.act(delta)
        newItemMessage.act(delta)
        fastUseParentTable.act(delta)
        shortMessage.act(delta)
        miniMapGroup.isVisible = false
    }

    /**
     * Ring drawn on the death overlay. progress01 is always kept within 0..1.
     */
    class DeathCountdownRingActor : com.badlogic.gdx.scenes.scene2d.Actor() {
        private var progress01: Float = 1f
        fun setProgress01(value: Float) {
            progress01 = value.coerceIn(0f, 1f)
        }

        /**
         * Before layout gives the actor a size above 2×2, nothing is drawn. The sprite batch is
         * ended and restarted around the ShapeRenderer, because the two cannot draw at the same
         * time.
         */
        override fun draw(batch: com.badlogic.gdx.graphics.g2d.Batch, parentAlpha: Float) {
            val w = width
            val h = height
            if (w <= 2f || h <= 2f) return
            batch.end()
            val camera = com.badlogic.gdx.graphics.OrthographicCamera().apply {
                setToOrtho(false, w, h)
                position.set(w / 2f, h / 2f, 0f)
                update()
            }
            val shapes = com.badlogic.gdx.graphics.glutils.ShapeRenderer().apply { projectionMatrix = camera.combined }
            shapes.begin(com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType.Line)
            val cx = w / 2f
            val cy = h / 2f
            // The radius is 10% of the shorter side, so a 200×150 actor gives r = 15.
            val r = minOf(w, h) * 0.1f
            val seg = 360
            val step = 360f * progress01
            shapes.color = com.badlogic.gdx.graphics.Color(0.9f, 0.9f, 0.9f, 0.35f)
            shapes.circle(cx, cy, r, seg)
            shapes.color = com.badlogic.gdx.graphics.Color(1f, 0.2f, 0.2f, 0.95f)
            // The red arc starts at the bottom (−90°), runs counter-clockwise in 5° steps, and
            // ends at the last multiple of 5° below 360 × progress. At progress 0.5 it ends at
            // 175°.
            var angle = 0f
            var prevX = cx
            var prevY = cy - r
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
            shapes.dispose()
            batch.begin()
        }
    }
}
