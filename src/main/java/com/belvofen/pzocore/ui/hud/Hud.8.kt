package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Stage
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.SpawnerLootBox
import com.belvofen.pzocore.mapobjects.StashBox
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.ui.Chat
import com.belvofen.pzocore.ui.dialogs.ChargeDialog
import com.belvofen.pzocore.ui.dialogs.MzaDialog
import com.belvofen.pzocore.ui.dialogs.NpcDialog
import com.belvofen.pzocore.ui.dialogs.PlayerInfoDialog
import com.belvofen.pzocore.ui.dialogs.SkillsDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisChoiceDialog
import com.belvofen.pzocore.ui.dialogs.SynthesisDialog
import com.belvofen.pzocore.ui.dialogs.WeaponModifyDialogSimple
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.PdaDialog
import com.belvofen.pzocore.ui.dialogs.exchange.ExchangeDialog
import com.belvofen.pzocore.ui.dialogs.inventory.InventoryDialog
import com.belvofen.pzocore.ui.dialogs.postal.PostalDialog
import com.belvofen.pzocore.ui.dialogs.stash.PersonalStashDialog
import com.belvofen.pzocore.ui.dialogs.stash.StashDialog
import com.belvofen.pzocore.ui.dialogs.trade.RepaTradeDialog
import com.belvofen.pzocore.ui.dialogs.trade.TradeDialog
import com.belvofen.pzocore.utils.Sounds
import kotlin.jvm.internal.Ref
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

class Hud {
    private val gameState: GameState
    private var softAimLockedTargetId: Int? = null
    /** Последний сырой угол прицеливания. */
    private var lastShootPadAimRad: Float? = null
    private val stage: Stage
    private val chat: Chat
    private val inventory: InventoryDialog
    private val tradeDialog: TradeDialog
    private val repaTradeDialog: RepaTradeDialog
    private val personalStashDialog: PersonalStashDialog
    private val worldStashDialog: StashDialog
    private val postalDialog: PostalDialog
    private val exchangeDialog: ExchangeDialog
    private val synthesisDialog: SynthesisDialog
    private val chargeDialog: ChargeDialog
    private val synthesisChoiceDialog: SynthesisChoiceDialog
    private val workbenchModifyDialog: WeaponModifyDialogSimple
    private val playerInfoDialog: PlayerInfoDialog
    private val skillsDialog: SkillsDialog
    private val pdaDialog: PdaDialog
    private val mzaDialog: MzaDialog
    private var tutorialStep = 0
    private val npcDialog: NpcDialog
    private var wasKeyboardMoving = false
    private var pcShootHeld = false
    private var shootHeld = false

    private var shootHoldAcc = 0f
    private var shootHoldDuration = 0f
    private var reloadStateEnterMs: Long = 0
    /** Time accumulated since the last move input was sent. */
    private var netSendAcc = 0f
    private var idleSendAcc = 0f


    private fun updateAimDirection(hero: Hero, joystickAimRad: Float?) {
        val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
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
        // The sum is clamped to 50..1590, so a weapon with 1500 range and a 200 bonus aims out to
        // 1590, and a zero-range gun still gets 50.
        val range = (gun.template.dalnostrel + hero.weaponRangeBonus)
            .coerceIn(50f, 1590f)

        // Joystick aim is used exactly as given, and a target is only picked to lock on. The
        // lowest score from considerAimTarget wins, so the score starts at Float.MAX_VALUE.
        if (joystickAimRad != null) {
            val aimDir = joystickAimRad
            // These Ref holders let considerAimTarget carry the best candidate and its score
            // across both the remote and the local controller loops.
            val best = Ref.ObjectRef<MapObject?>()
            val bestScore = Ref.FloatRef()
            bestScore.element = Float.MAX_VALUE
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
            // Without a joystick, the nearest target in range is chosen. The angle points straight
            // at it only if it still resolves (remote first, then local) and is an attack target.
            // Otherwise the player's facing is used.
            val nid = pickNearestShootTargetId(hero, pl, range)
            softAimLockedTargetId = nid
            hero.targetShootId = nid
            val targetAim = if (nid != null) {
                val tgt = gameState.remoteObjectProcessor.getObject(nid) ?: gameState.activeLocalControllers[nid]
                if (tgt != null && tgt.isAttackTarget) {
                    atan2((tgt.y - pl.y).toDouble(), (tgt.x - pl.x).toDouble()).toFloat()
                } else pl.direction
            } else pl.direction
            val raw = targetAim
            lastShootPadAimRad = raw
            hero.rawAimDirectionRad = raw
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
        pl ?: return null
        val cam = gameState.worldCamera ?: return null
        val mx = Gdx.input.x.toFloat()
        val my = Gdx.input.y.toFloat()
        val world = cam.unproject(Vector3(mx, my, 0f))
        val dx = world.x - pl.x
        val dy = world.y - pl.y
        // A cursor within 0.01 world units of the player gives no usable direction, so no mouse
        // aim is returned.
        if (dx * dx + dy * dy <= 1e-4f) return null
        return atan2(dy.toDouble(), dx.toDouble()).toFloat()
    }

    /** Угол выстрела: сырой прицел, иначе сглаженный, иначе направление игрока. */
    private fun currentShootAimRad(hero: Hero, pl: Player?): Float =
        (hero.rawAimDirectionRad ?: hero.aimDirectionRad ?: pl?.direction ?: 0f)

    private fun sendShotWithLocalAnim(hero: Hero, pl: Player?) {
        hero.shootAtTarget(0, currentShootAimRad(hero, pl))
        // The shot is always sent. The local Shoot animation is skipped while walking or running
        // so movement animation is kept, and also while reloading or dead.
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
        val rmb = Gdx.input.isButtonPressed(Input.Buttons.RIGHT)

        if (rmb) {
            if (!pcShootHeld) {
                // While unjamming, the press is ignored without setting pcShootHeld. A button
                // still held is therefore treated as a new press on each frame until unjamming
                // ends.
                if (pl?.currentState is Player.State.Unjamming) return
                pcShootHeld = true
                shootHoldAcc = 0f

                if (hero.inventory.gun != null) {
                    if (pl != null && pl.currentState !is Player.State.Attack && pl.currentState !is Player.State.Shoot) {
                        pl.setState(Player.State.Attack)
                    }
                }

                // An empty magazine triggers an automatic reload on press, but only if spare ammo
                // exists and no reload is already running.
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
            // Release handling runs once per press. It resets hold timers and returns Attack or
            // Shoot to IDLE.
            val wasPc = pcShootHeld
            pcShootHeld = false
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
     * Returns true when the keyboard handled the frame (chat, movement or a swallowed reload
     * move). Returns false when there is no hero, the hero is dead or no direction key is held.
     */
    private fun keyboardControl(delta: Float): Boolean {
        val hero = gameState.hero ?: return false

        // Escape while typing only closes the chat and consumes the frame, so no dialog closes on
        // the same press.
        if (chat.onWriting && Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
            chat.onOffChat()
            return true
        }

        // While the chat holds the keyboard, a moving hero is stopped once so typed letters don't
        // keep it walking.
        if (isChatBlockingKeyboard()) {
            if (wasKeyboardMoving) {
                wasKeyboardMoving = false
                hero.stay()
            }
            return true
        }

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

        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_1)) tryUseFastSlot(0)
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_2)) tryUseFastSlot(1)
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_3)) tryUseFastSlot(2)
        if (Gdx.input.isKeyJustPressed(Input.Keys.NUM_4)) tryUseFastSlot(3)

        // Only the first open dialog in this order is closed, one per Escape press.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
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
                skillsDialog.stage_2 != null -> skillsDialog.hide()
                mzaDialog.stage != null      -> mzaDialog.hide()
                playerInfoDialog.stage != null -> playerInfoDialog.hide()
            }
        }

        if (Gdx.input.isKeyJustPressed(Input.Keys.E)) {
            // Synthesis needs both the rectangle check and a distance of at most 50 from (15505,
            // 482). With no player, the distance uses 0, 0, but nearSynthFine is false anyway.
            val nearSynth = pl != null && (pl.x in 15300f..15850f) && (pl.y in 130f..511f)
            val dSynth = hypot((pl?.x ?: 0f) - 15505f, (pl?.y ?: 0f) - 482f)
            val nearSynthFine = (pl != null) && (dSynth <= 50f)
            refreshWorkbenchZone(pl)
            val nearWorkbench = gameState.inWorkbenchZone
            // E has this priority: target item or stash, then synthesis, workbench, dialog object,
            // and finally sitting when idle.
            if (hero.targetItemId != null) {
                hero.targetItemId?.let { id ->
                    val entity = gameState.remoteObjectProcessor.getObject(id)
                    // Stash and loot boxes open through a cast instead of being picked up
                    // directly.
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
                            // Interacting with the own player does nothing. A dead player waiting
                            // for help gets the revive confirmation instead of the info window.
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

        var mx = 0f; var my = 0f
        if (Gdx.input.isKeyPressed(Input.Keys.W)) my += 1f
        if (Gdx.input.isKeyPressed(Input.Keys.S)) my -= 1f
        if (Gdx.input.isKeyPressed(Input.Keys.D)) mx += 1f
        if (Gdx.input.isKeyPressed(Input.Keys.A)) mx -= 1f

        netSendAcc += delta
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
        // This normalizes diagonals: W+D gives (1, 1), which becomes (0.707, 0.707) and rad = π/4.
        // Opposite keys cancel to zero and were already handled as no input.
        val len = sqrt(mx * mx + my * my)
        mx /= len; my /= len
        val rad = atan2(my, mx)
        // A reload counts as stuck once Reloading has lasted 6000 ms. A zero entry time never
        // counts as stuck.
        val reloadStuck =
            pl?.currentState is Player.State.Reloading &&
                reloadStateEnterMs != 0L &&
                System.currentTimeMillis() - reloadStateEnterMs >=
                6000L
        // During a normal reload, movement keys are swallowed. No input is sent, and clearing
        // wasKeyboardMoving means releasing the keys later sends no stay().
        if (pl?.currentState is Player.State.Reloading && !reloadStuck) {
            wasKeyboardMoving = false
            netSendAcc = 0f
            idleSendAcc = 0f
            return true
        }
        if (pl?.currentState is Player.State.Sitting) wasKeyboardMoving = true
        // Send move input at most once per sendInterval.
        val sendInterval = 0.033333335f
        if (netSendAcc >= sendInterval) {
            netSendAcc = 0f
            hero.sendMoveInput(rad)
        }
        return true
    }
}
