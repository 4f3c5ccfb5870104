/*
 * Models one player on the map, built from a field map with numbered keys and kept current by
 * `sync`, which handles both the local hero and remote players. `sync` decodes the server's state
 * string, life, stats, direction and position. For the hero, small position errors are stored and
 * rolled off gradually in `act`. For remote players, positions go into a short timestamped buffer
 * that `act` samples an adaptive delay in the past and eases toward. `act` also infers Walk/IDLE
 * for remote players from how far they actually moved, turns bodies toward the server or aim
 * direction, and ends timed hero states, while `onUpdatedState` starts and stops sounds and resets
 * `stateTime` on each transition. Every path maps state, weapon type and direction to one
 * animation key and restarts the view only when that key changes; `overlayDraw` then adds bars,
 * labels, the aim line and a signal arrow.
 */
package com.belvofen.pzocore.mapobjects.units

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.belvofen.pzocore.entities.Life
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.events.DamageEvent
import com.belvofen.pzocore.events.HealEvent
import com.belvofen.pzocore.game.EventBus
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.mapobjects.ArtifactSignal
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.ui.drawers.LevelBadgeDrawer
import com.belvofen.pzocore.utils.NicknameColors
import com.belvofen.pzocore.utils.Position
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.PzoObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * `id` is compared with the hero's `playerId` to tell the local hero from remote players. `fields`
 * is the keyed snapshot read at construction; it is written back whenever position, direction, max
 * stamina or armor change.
 */
class Player(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    val gameState: GameState
) : MapObject(), HasState<Player.State>, EventBus {

    /**
     * These back `x`/`y`, but `act` and `sync` often write them directly and bypass the setters,
     * so those paths copy the values into `fields` themselves.
     */
    private var posX: Float
    private var posY: Float

    var skin: String

    var gunType: String

    var name: String
    var level: Int
    var clanName: String?

    var holod: Float
    var golod: Float
    var zhazda: Float
    var radiation: Float
    var krovotech: Float
    var stamina: Int
    var staminaMax: Int
    var bonfireHealActive: Int
    var hasHealBuff: Boolean = false
    var hasSatietyBuff: Boolean = false
    var premiumActive: Boolean
    var waitingForHelp: Boolean
    var hasWoundedDebuff: Boolean
    var fizarmor: Int
    var ellarmor: Int
    var pullarmor: Int

    /**
     * Facing angle in radians, as passed to cos/sin. Before turning, every difference between two
     * angles is wrapped into -π..π.
     */
    var direction: Float
    var speed: Float
    private var netCorrectX = 0f
    private var netCorrectY = 0f



    /**
     * Filled from `FIELD_LIFE`/`FIELD_MAXLIFE`; `overlayDraw` divides `life` by `maxLife` for the
     * health bar, and `sync` uses both values to decide on a revive.
     */
    val life: Life
    /**
     * Seconds since the last reset in `onUpdatedState`; the UsingItem and Reloading timeouts in
     * `act` and the progress bars in `overlayDraw` all measure against it.
     */
    var stateTime: Float = 0f

    /**
     * Fallback cast length, used whenever the server sends no positive `useCastDurationSec`.
     */
    private val USING_ITEM_CAST_SEC = 3f

    /** Длительность каста при использовании расходника (синхронизируется с сервером). */
    var useCastDurationSec: Float

    init {
        // These hard casts throw if a required key is missing or has the wrong type. Level,
        // stamina, flags, armor and cast time fall back to defaults instead.
        posX = (fields[FIELD_X] as Number).toFloat()
        posY = (fields[FIELD_Y] as Number).toFloat()

        skin = fields[FIELD_SKIN] as String

        gunType = fields[FIELD_GUN] as String

        name = fields[FIELD_NAME] as String
        // A missing level becomes 1 and any value is clamped to 1..100, so 250 becomes 100 and 0
        // becomes 1.
        level = (fields[FIELD_LEVEL] as? Number)?.toInt()?.coerceIn(1, 100) ?: 1
        clanName = fields[FIELD_CLAN] as String?

        holod = (fields[FIELD_HOLOD] as Number).toFloat()
        golod = (fields[FIELD_GOLOD] as Number).toFloat()
        zhazda = (fields[FIELD_ZHAZDA] as Number).toFloat()
        radiation = (fields[FIELD_RADIATION] as Number).toFloat()
        krovotech = (fields[FIELD_KROVOTECH] as Number).toFloat()
        stamina = (fields[FIELD_STAMINA] as? Number)?.toInt() ?: 100
        // `staminaMax` is never below 1 and defaults to 200; `sync` applies the same floor and
        // writes the result back into `fields`.
        staminaMax = (fields[FIELD_STAMINA_MAX] as? Number)?.toInt()?.coerceAtLeast(1) ?: 200
        bonfireHealActive = (fields[FIELD_BONFIRE_HEAL] as? Number)?.toInt() ?: 0
        // Here only the value 1 counts as true, while `sync` later treats any non-zero value as
        // true.
        premiumActive = ((fields[FIELD_PREMIUM] as? Number)?.toInt() == 1)
        waitingForHelp = ((fields[FIELD_WAITING_HELP] as? Number)?.toInt() == 1)
        hasWoundedDebuff = ((fields[FIELD_WOUNDED] as? Number)?.toInt() == 1)
        fizarmor = (fields[FIELD_FIZARMOR] as? Number)?.toInt() ?: 0
        ellarmor = (fields[FIELD_ELLARMOR] as? Number)?.toInt() ?: 0
        pullarmor = (fields[FIELD_PULLARMOR] as? Number)?.toInt() ?: 0

        direction = (fields[FIELD_DIRECTION] as Number).toFloat()
        speed = (fields[FIELD_SPEED] as Number).toFloat()

        life = Life().apply {
            life = (fields[FIELD_LIFE] as Number).toFloat()
            maxLife = (fields[FIELD_MAXLIFE] as Number).toFloat()
        }

        // Zero means no server value; `usingItemCastDuration` then falls back to
        // `USING_ITEM_CAST_SEC`.
        useCastDurationSec = (fields[FIELD_USE_CAST_SEC] as? Number)?.toFloat() ?: 0f
    }

    /** Тип оружия для анимации: у героя — из инвентаря, иначе из синхронизации. */
    private fun effectiveGunType(): String {
        // Remote players animate with the synced `gunType`. The hero prefers the gun in its
        // inventory and uses the synced value only when no gun type is found there.
        if (!isHero()) return gunType
        val hero = gameState.hero
        return hero?.inventory?.gun?.template?.gunType ?: gunType
    }
    
    /**
     * Both start as IDLE; `sync` in the init block below then applies the first server state.
     */
    override var beforeState: State = State.IDLE
    override var currentState: State = State.IDLE

    /**
     * Once the state is Dead the player is no longer an attack target, until some other state is
     * applied.
     */
    override val isAttackTarget: Boolean get() = currentState !is State.Dead

    private val POS_SMOOTH_HERO = 0.65f
    /**
     * A server correction of the hero larger than this on one axis snaps the position immediately;
     * smaller corrections above `HERO_IGNORE_ERR` are rolled off over several frames.
     */
    private val HERO_TELEPORT_THRESHOLD = 140f

    private val NET_BUF_SIZE = 8
    /**
     * Remote-only buffer of recent server positions, oldest first, capped at `NET_BUF_SIZE`;
     * `pushNetSample` fills it and `sampleAt` reads it.
     */
    private val netBuf: ArrayDeque<NetSample> = ArrayDeque(NET_BUF_SIZE)

    // адаптивная задержка
    private var renderDelayMs = 140L
    /**
     * `pushNetSample` nudges `renderDelayMs` toward twice the average packet interval, clamped to
     * this range.
     */
    private val RENDER_DELAY_MIN = 150L
    private val RENDER_DELAY_MAX = 260L

    /**
     * When the render time passes the newest sample, the position is extrapolated at most this
     * many milliseconds ahead.
     */
    private val EXTRAP_MAX_MS = 8L
    /**
     * A gap between samples longer than this discards the whole buffer before the new sample is
     * added.
     */
    private val GAP_RESET_MS = 900L
    private val OUTLIER_DT_MAX_MS = 250L // выбросы (слишком большая дистанция за короткий dt)
    private val OUTLIER_EXTRA_PX = 12f
    /**
     * Allowed jump between samples: `max(speed, 60) × dt seconds × 3.2 + 12px`. With speed 100 and
     * dt 100 ms the limit is 44px; a larger jump is dropped.
     */
    private val OUTLIER_SPEED_MULT  = 3.2f

    private val HARD_SNAP_DIST = 900f // > этого — SNAP, а не плавная подтяжка
    private var avgDtMs = 60f // средний интервал входящих пакетов
    /**
     * Latest server position of a remote player; `act` jumps straight to it when the buffer yields
     * no sample.
     */
    private var netX = posX
    private var netY = posY

    /**
     * Remaining server correction of the hero per axis; `act` moves `posX`/`posY` toward it by at
     * most `HERO_MAX_CORR_SPEED` px per second.
     */
    private var heroErrX = 0f
    private var heroErrY = 0f
    private val HERO_IGNORE_ERR = 18f // если ошибка <= 18px — не корректим вообще (убирает «прыжки»)
    private val HERO_MAX_CORR_SPEED = 260f
    /**
     * Rendered position of the previous frame; `act` compares against it to decide whether a
     * remote player is visibly moving.
     */
    private var lastRenderX = posX
    private var lastRenderY = posY
    /**
     * Time of the last visible remote movement; IDLE is only set after `REMOTE_IDLE_DELAY_MS`
     * without motion.
     */
    private var lastRemoteMoveMs = System.currentTimeMillis()
    private val REMOTE_IDLE_DELAY_MS = 220L
    /**
     * Records whether the last server state for a remote player was Walk, Run or Blocked, and when
     * it arrived; `act` uses this to avoid restarting Walk right after a server stop.
     */
    private var lastServerStateMovingRemote = false
    private var lastServerStateSyncMs = 0L

    // Плавное вращение других игроков (как джойстик у героя).
    private var targetDir = direction
    /**
     * `targetDir` is the last direction sent by the server for a remote player, and this is when
     * it arrived; `act` applies it at once within 140 ms and otherwise turns toward it gradually.
     */
    private var lastRemoteDirSyncMs = 0L
    /**
     * Last animation key passed to `setViewsState`; comparing against it keeps an unchanged
     * animation from being restarted every frame.
     */
    private var lastViewKey: String? = null

    private val nickOutlineColor = Color(0f, 0f, 0f, 1f)

    /**
     * Holds the latest non-blank hit text that `sync` received together with a state.
     */
    private var pendingCritText: String? = null

    init {
        // `sync` runs here on the player's own map, so everything it touches (`netBuf`, `netX`,
        // `targetDir`, `lastViewKey`, the timing constants) must be declared above this block to
        // be initialized before the call.
        sync(this.fields)

    }

    /**
     * The setters mirror each coordinate into `fields`, so `move` and other external writes keep
     * the snapshot current.
     */
    override var x: Float
        get() = posX
        set(value) {
            posX = value
            fields[FIELD_X] = posX
        }
    override var y: Float
        get() = posY
        set(value) {
            posY = value
            fields[FIELD_Y] = posY
        }

    /** Сколько секунд каста показывать при `UsingItem` (сервер шлёт значение с пакетом). */
    private fun usingItemCastDuration(): Float = if (useCastDurationSec > 0f) useCastDurationSec else USING_ITEM_CAST_SEC

    /**
     * Fixed unjam length, used only for the Unjamming progress bar in `overlayDraw`.
     */
    private val UNJAM_SEC: Float = 0.85f

    /**
     * Reacts to a transition from `beforeState` to `newState`: it first stops the sounds of the
     * state being left, then starts the sounds of the new one and resets `stateTime` so the timers
     * in `act` and `overlayDraw` count from the transition.
     */
    override fun onUpdatedState(beforeState: State, newState: State) {

        // Walking sounds belong only to the hero, so they stop as soon as the hero enters any
        // state other than Walk or Run.
        if (isHero()) {
            when (newState) {
                is State.Walk, is State.Run -> Unit
                else -> Sounds.stopWalking()
            }
        }

        // Выходим из состояния — глушим его звуки
        if (beforeState is State.PlayOnGuitar) {
            // All four guitar sounds are stopped regardless of which guitar was playing.
            Sounds.guitar1?.stop()
            Sounds.guitar2?.stop()
            Sounds.guitar3?.stop()
            Sounds.guitar4?.stop()
        } else if (beforeState is State.Walk || beforeState is State.Run) {
            // Walk to Run and Run to Walk keep the walking sound going; any other target state
            // stops it.
            when (newState) {
                is State.Walk, is State.Run -> Unit
                else -> Sounds.stopWalking()
            }
        } else if (beforeState is State.Unjamming) {
        }

        // Walk and Run are the only states here that leave `stateTime` running.
        when (newState) {
            is State.Walk -> {
                if (isHero()) {
                    // The sound is stopped first so that a Walk↔Run switch restarts it with the
                    // new run flag instead of layering two loops.
                    Sounds.stopWalking()
                    Sounds.playWalking(false)
                }
            }
            is State.Run -> {
                if (isHero()) {
                    Sounds.stopWalking()
                    Sounds.playWalking(true)
                }
            }
            is State.Reloading -> {
                stateTime = 0f
                // The hero passes its gun template's `typeItem` to the reload sound, while a
                // remote player passes the synced `gunType`.
                val g = if (isHero()) gameState.hero?.inventory?.gun?.template?.typeItem else gunType
                Sounds.playReload(g, 1f)
            }
            is State.Unjamming -> {
                stateTime = 0f
                if (isHero()) {
                    // The jam message is shown only on the hero's own HUD.
                    gameState.hud?.shortMessage?.pushMessage("Оружие заклинило")
                }
            }

            is State.Shoot -> { stateTime = 0f }

            is State.Dead -> {
                // Repeated Dead transitions return early, so life, `stateTime` and the death sound
                // are not reapplied.
                if (beforeState is State.Dead) return
                stateTime = 0f
                life.life = 0f
                // The death sound plays only for the local hero; remote deaths are silent.
                if (gameState.hero?.playerId == id) Sounds.playDeath(1f)
            }

            is State.PlayOnGuitar -> {
                stateTime = 0f
                // Each of the four guitar ids starts its own sound; any other id plays nothing but
                // still enters the guitar state.
                when (newState.guitarId) {
                    "device_guitar" -> Sounds.guitar1?.play()
                    "device_guitar_1" -> Sounds.guitar2?.play()
                    "device_guitar_2" -> Sounds.guitar3?.play()
                    "device_guitar_3" -> Sounds.guitar4?.play()
                }
            }

            is State.UsingItem -> { stateTime = 0f }

            is State.IDLE -> {
                // Resetting `stateTime` here also restarts the timers after a cast or reload ends.
                stateTime = 0f
            }
            is State.Attack -> { stateTime = 0f }

            is State.Sitting -> { stateTime = 0f }
            is State.Blocked -> { stateTime = 0f }
            is State.Impulse -> {}
        }
    }

    /**
     * Per-frame update: expire talk bubbles, move and animate remote players from the network
     * buffer, apply hero intent and correction, turn the hero toward the aim, end timed hero
     * states, then call the base class.
     */
    override fun act(delta: Float) {
        stateTime += delta

        clearTalks()

        // Remote players that are not dead are drawn a little in the past (`renderDelayMs`), so
        // there are usually two buffered samples to interpolate between.
        if (!isHero() && currentState !is State.Dead) {
            val now = System.currentTimeMillis()
            val renderT = now - renderDelayMs
            val sample = sampleAt(renderT)
            if (sample != null) {
                val (tx, ty) = sample
                // Eases toward the sampled point instead of jumping: at delta = 1/60 s, t = 0.3,
                // so 30% of the remaining gap is covered each frame.
                val t = (18f * delta).coerceIn(0f, 1f)
                posX += (tx - posX) * t
                posY += (ty - posY) * t
            } else {
                // With an empty buffer (nothing received yet, or the buffer was just cleared) the
                // player jumps straight to the latest server position.
                posX = netX
                posY = netY
            }
            fields[FIELD_X] = posX
            fields[FIELD_Y] = posY

            // Состояние удалённых (Walk/IDLE) выводим из движения после интерполяции.
            val moveDist = kotlin.math.abs(posX - lastRenderX) + kotlin.math.abs(posY - lastRenderY)
            lastRenderX = posX
            lastRenderY = posY

            // Movement is measured as |dx| + |dy| of the rendered position between frames;
            // anything up to 0.015 is treated as jitter.
            val isMoving = moveDist > 0.015f // отсекаем дрожание, но не блокируем короткое движение
            val now0 = now
            // For 450 ms after the server reports a stop, leftover easing motion must not switch
            // the player back to Walk.
            val isFreshServerStop = !lastServerStateMovingRemote && now0 - lastServerStateSyncMs < 450L
            if (isMoving) {
                lastRemoteMoveMs = now
                if (!isFreshServerStop && (currentState is State.IDLE || currentState is State.Blocked)) {
                    setState(State.Walk)
                }
            } else {
                // IDLE requires all three: 220 ms without visible motion, a render time not past
                // the newest sample, and no sample received in the last 220 ms.
                val idleDelayPassed = now - lastRemoteMoveMs > REMOTE_IDLE_DELAY_MS
                val notExtrapolating = netBuf.size < 2 || renderT <= netBuf.last().t
                val noRecentSample = netBuf.isEmpty() || now - netBuf.last().t > REMOTE_IDLE_DELAY_MS
                if ((currentState is State.Walk || currentState is State.Run) &&
                    idleDelayPassed &&
                    notExtrapolating &&
                    noRecentSample
                ) {
                    setState(State.IDLE)
                }
            }

            // Плавно крутим как джойстик героя.
            val dirAgeMs = now0 - lastRemoteDirSyncMs
            // Within 140 ms of a server direction update the target is applied as is; after that
            // the turn eases toward it.
            if (dirAgeMs <= 140L) {
                // Свежее направление с сервера — применяем сразу.
                direction = targetDir
            } else {
                // Wraps the difference into -π..π so the shorter way round is taken. For example,
                // target 3.0 and current -3.0 give d = 6.0 - 2π ≈ -0.28 rather than +6.0.
                var d = targetDir - direction
                while (d > PI.toFloat()) d -= (2f * PI.toFloat())
                while (d < -PI.toFloat()) d += (2f * PI.toFloat())
                // Большой разворот — сразу на новую цель, чтобы не было "пинг-понга" вправо-влево.
                val absD = kotlin.math.abs(d)
                // Turns sharper than 1.25 rad that arrived under 300 ms ago are applied at once.
                if (absD > 1.25f && (now0 - lastRemoteDirSyncMs) < 300L) {
                    direction = targetDir
                } else {
                    // Moving players turn faster: at delta = 1/60 s a moving player covers about
                    // 37% of the remaining angle per frame, a standing one about 12%.
                    val turnSpeed = if (isMoving) 22f else 7f
                    val tDir = (turnSpeed * delta).coerceIn(0f, 1f)
                    direction += d * tDir
                }
            }
            fields[FIELD_DIRECTION] = direction
            val gunRemote = effectiveGunType()
            val aimRemote = (isHero()) && gameState.hero?.isAiming == true
            // The key is rebuilt every frame but passed to the view only when it differs from the
            // last one.
            val nextRemote = mapViewsState(currentState, gunRemote, direction, forceAim = aimRemote)
            if (lastViewKey != nextRemote) {
                setViewsState(nextRemote, active = true)
                lastViewKey = nextRemote
            }
        }

        val hero = gameState.hero
        // Hero path: start the animation from the player's intent before the server confirms it,
        // move locally in Run, then roll off the stored server error.
        if (isHero() && currentState !is State.Dead) {
            run {
                // 1) Стартуем анимации ходьбы/бега по намерению (sync с сервером придёт позже)
                if (hero != null && hero.isMoveWanted && (currentState is State.IDLE || currentState is State.Blocked)) {
                    if (currentState !is State.Reloading && currentState !is State.Unjamming) {
                        setState(if (hero.isRunWanted) State.Run else State.Walk)
                    }
                }

                // 2) Двигаем позицию локально для «живости» (только в Run)
                if ((currentState is State.Run) && (hero?.isMoveWanted == true) && hero?.collisionBlocked != true) {
                    val dir = direction
                    // Speed has a floor of 1 so the local prediction always moves the hero.
                    val sp = speed.coerceAtLeast(1f)
                    posX += kotlin.math.cos(dir) * sp * delta
                    // The y step is divided by 1.5, as in `move`.
                    posY += kotlin.math.sin(dir) * sp * delta / 1.5f
                    fields[FIELD_X] = posX
                    fields[FIELD_Y] = posY
                }

            // 3) «Докат» к серверу накопленной ошибки, не быстрее HERO_MAX_CORR_SPEED
            val maxMove = HERO_MAX_CORR_SPEED * delta

            // At delta = 1/60 s, `maxMove` is about 4.3px, so an error of 30px is rolled off in
            // about 7 frames. Residues under 0.5px are dropped so the error reaches exactly zero.
            if (heroErrX != 0f) {
                val stepX = heroErrX.coerceIn(-maxMove, maxMove)
                posX += stepX
                heroErrX -= stepX
                if (abs(heroErrX) < 0.5f) heroErrX = 0f
            }

            if (heroErrY != 0f) {
                val stepY = heroErrY.coerceIn(-maxMove, maxMove)
                posY += stepY
                heroErrY -= stepY
                if (abs(heroErrY) < 0.5f) heroErrY = 0f
            }

                // The predicted and corrected position is mirrored into `fields` once at the end
                // of the hero path.
                fields[FIELD_X] = posX
                fields[FIELD_Y] = posY
            }
        }

        // Пока прицел направляет ствол — вращаем корпус к нему.
        val heroForAim = gameState.hero
        // The filtered aim angle is preferred, with the raw one as fallback; turning toward it
        // happens while aiming, shooting or attacking.
        val aimFollow = heroForAim?.aimDirectionRad ?: heroForAim?.rawAimDirectionRad
        val wantAimTurn = heroForAim?.let { h ->
            aimFollow != null &&
                (
                    h.isAiming ||
                        currentState is State.Shoot ||
                        currentState is State.Attack
                    )
        } ?: false
        // `wantAimTurn` is only true when `aimFollow` is non-null, so the `!!` below relies on
        // that check.
        if (isHero() && currentState !is State.Dead && wantAimTurn) {
            val aim = aimFollow!!
            var d = aim - direction
            while (d > PI.toFloat()) d -= (2f * PI.toFloat())
            while (d < -PI.toFloat()) d += (2f * PI.toFloat())
            val turnSpeed = 20f
            // A turn speed of 20 at delta = 1/60 s covers a third of the remaining angle each
            // frame.
            direction += d * (turnSpeed * delta).coerceIn(0f, 1f)
            fields[FIELD_DIRECTION] = direction
            val gunA = effectiveGunType()
            val aimD = isHero() && gameState.hero?.isAiming == true
            val nextKey = mapViewsState(currentState, gunA, direction, forceAim = aimD)
            if (lastViewKey != nextKey) {
                setViewsState(nextKey, active = true)
                lastViewKey = nextKey
            }
        }
        // A cast ends 0.25 s after its full duration: with the 3 s fallback, the hero returns to
        // IDLE and `stay()` is called at 3.25 s.
        if (isHero() && currentState is State.UsingItem && currentState !is State.Dead &&
            stateTime >= usingItemCastDuration() + 0.25f
        ) {
            setState(State.IDLE)
            gameState.hero?.stay()
        }
        if (isHero() && currentState is State.Reloading && currentState !is State.Dead) {
            val h = gameState.hero
            // Without a gun the base is 0.1 s. The state is left at 1.35 × the effective reload
            // time, for example 2.7 s for an effective 2 s, unless the server ends it earlier.
            val base = h?.inventory?.gun?.template?.perezaradka?.toFloat()?.coerceAtLeast(0.1f) ?: 0.1f
            val dur = if (h != null) h.effectiveReloadSec(base) else base
            if (stateTime > dur * 1.35f) {
                setState(State.IDLE)
            }
        }

        // Called last, after this frame's position, direction and state changes.
        super.act(delta)
    }

    /**
     * Talk lines keyed by the millisecond they were added, kept in insertion order for drawing.
     */
    private val talks = LinkedHashMap<Long, String>()

    private val karandash by lazy { Image(Texture("karandash.png")).apply { setSize(12f, 12f) } }

    /**
     * Removes every line older than 10 000 ms; `act` calls this each frame, so bubbles disappear
     * on their own.
     */
    private fun clearTalks() {
        if (talks.isEmpty()) return
        val now = System.currentTimeMillis()
        val iterator = talks.iterator()
        while (iterator.hasNext()) {
            val e = iterator.next()
            if (e.key + 10 * 1000 < now) iterator.remove()
        }
    }

    fun playerTalk(message: String) {
        // Two lines added in the same millisecond share a key, and the later replaces the earlier.
        talks[System.currentTimeMillis()] = message
    }

    /**
     * Draws a ground arrow from the hero toward the nearest artifact signal, but only if the hero
     * has one of the listed device types in items or equipment.
     */
    private fun drawMzaSignalGroundArrow(shapeRenderer: ShapeRenderer) {
        val h = gameState.hero ?: return
        val mzaTypes = setOf("device_mza", "device_mza_1", "device_mza_donat")
        val hasMza =
            h.inventory.items.any { it.template.typeItem in mzaTypes } ||
                h.inventory.equip.any { it.template.typeItem in mzaTypes }
        if (!hasMza) return
        val myId = h.playerId
        var bestD2 = Float.MAX_VALUE
        var best: ArtifactSignal? = null
        // A linear scan over all remote objects; it compares squared distances to avoid square
        // roots.
        for ((_, obj) in gameState.remoteObjectProcessor.activeRemoteControllers) {
            val sig = obj as? ArtifactSignal ?: continue
            val owner = sig.ownerPlayerId
            // Signals owned by another player are skipped; signals with no owner count for
            // everyone.
            if (owner != null && owner != myId) continue
            val dx = x - sig.x
            val dy = y - sig.y
            val d2 = dx * dx + dy * dy
            if (d2 < bestD2) {
                bestD2 = d2
                best = sig
            }
        }
        val sig = best ?: return
        // On `map-battle-3`, holding quest `TUTORIAL_QUEST_ART_ID` lifts the 200px limit so the
        // arrow shows at any distance.
        val tutorialArt = gameState.currentMapId == "map-battle-3" && gameState.hero?.quests?.contains(TUTORIAL_QUEST_ART_ID) == true
        val arrowR = 200f
        val arrowR2 = arrowR * arrowR
        val pickupR2 = 65f * 65f
        // Normally the arrow appears only within 200px of the nearest signal, and it turns green
        // within 65px.
        if (!tutorialArt && bestD2 > arrowR2) return

        val dx = sig.x - x
        val dy = sig.y - y
        // Within 2px the angle is unreliable, so no arrow is drawn.
        if (dx * dx + dy * dy < 4f) return

        val inPickup = bestD2 <= pickupR2
        val ang = atan2(dy, dx)

        // The arrow base sits 30px from the hero toward the signal, measured from a point 8px
        // above `y`. The tip is 13 px further out and the base is 9px wide across the direction.
        val footY = y + 8f
        val baseDist = 30f
        val arrowLen = 13f
        val halfW = 4.5f
        val bx = x + cos(ang) * baseDist
        val by = footY + sin(ang) * baseDist
        val tipX = bx + cos(ang) * arrowLen
        val tipY = by + sin(ang) * arrowLen
        val perp = ang + (PI.toFloat() / 2f)
        val b1x = bx + cos(perp) * halfW
        val b1y = by + sin(perp) * halfW
        val b2x = bx - cos(perp) * halfW
        val b2y = by - sin(perp) * halfW

        // A second triangle, slightly larger (tip 1.2px longer, each side about 0.78px wider), is
        // drawn first in dark as an outline behind the fill.
        val o = 1.2f
        val tipXo = bx + cos(ang) * (arrowLen + o)
        val tipYo = by + sin(ang) * (arrowLen + o)
        val hwO = halfW + o * 0.65f
        val b1xo = bx + cos(perp) * hwO
        val b1yo = by + sin(perp) * hwO
        val b2xo = bx - cos(perp) * hwO
        val b2yo = by - sin(perp) * hwO

        val fill = if (inPickup) {
            Color(0.32f, 0.55f, 0.34f, 0.62f)
        } else {
            Color(0.68f, 0.44f, 0.18f, 0.58f)
        }
        val outline = Color(0.04f, 0.045f, 0.04f, 0.78f)

        // Opens and closes its own Filled batch, so it must be called while the shape renderer is
        // not active.
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.color = outline
        shapeRenderer.triangle(tipXo, tipYo, b1xo, b1yo, b2xo, b2yo)
        shapeRenderer.color = fill
        shapeRenderer.triangle(tipX, tipY, b1x, b1y, b2x, b2y)
        shapeRenderer.end()
    }

    override fun overlayDraw(
        spriteBatch: SpriteBatch,
        shapeRenderer: ShapeRenderer,
        drawers: Drawers
    ) {
        // Remote players get a health bar whose ratio is `life / maxLife`; the hero gets none
        // here.
        if (!isHero() && currentState !is State.Dead)  drawers.healthDrawer.draw(
            shapeRenderer,
            Color.BLACK,
            Color.DARK_GRAY,
            Color.GREEN,
            x, y,
            life.life / life.maxLife
        )

        if (isHero() && currentState !is State.Dead) {
            val h = gameState.hero
            when {
                currentState is State.Reloading -> {
                    val weaponPerS = h?.inventory?.gun?.template?.perezaradka?.toFloat() ?: 0f
                    // The bar is drawn only when the gun has a positive reload time; otherwise
                    // `dur` stays 0 and nothing is drawn.
                    val dur = if (weaponPerS > 0f && h != null) h.effectiveReloadSec(weaponPerS) else 0f
                    if (dur > 0f) {
                        // The ratio is clamped, so with dur = 2 s the bar is half full at 1 s and
                        // stays full if the state lasts longer.
                        val ph = (stateTime / dur).coerceIn(0f, 1f)
                        drawers.progressDrawer.draw(shapeRenderer, x, y + height + 22f, ph)
                    }
                }
                currentState is State.UsingItem -> {
                    val ph = (stateTime / usingItemCastDuration()).coerceIn(0f, 1f)
                    drawers.progressDrawer.draw(shapeRenderer, x, y + height + 22f, ph)
                }
                currentState is State.Unjamming -> {
                    val ph = (stateTime / UNJAM_SEC).coerceIn(0f, 1f)
                    drawers.progressDrawer.draw(shapeRenderer, x, y + height + 22f, ph)
                }
                else -> {
                    // Полоса перезарядки болта (как перезарядка).
                    // boltCdLeft = оставшееся время.
                    val left = h?.boltCdLeft ?: 0f
                    val total = h?.boltCdTotal ?: 0f
                    if (left > 0f && total > 0f) {
                        // The bar shows elapsed cooldown: 1 s left of 4 s gives 0.75.
                        val ph = (1f - (left / total)).coerceIn(0f, 1f)
                        drawers.progressDrawer.draw(shapeRenderer, x, y + height + 22f, ph)
                    }
                }
            }
        }

        if (isHero() && currentState !is State.Dead) {
            // Called before `spriteBatch.begin()` because the arrow uses the shape renderer with
            // its own begin/end.
            drawMzaSignalGroundArrow(shapeRenderer)
        }

        spriteBatch.begin()
        val nickLabelY = y + height + 24f
        if (!isHero()) {
            if (!clanName.isNullOrBlank()) {
                // The clan tag sits 18px above the name, with a black copy offset by 1px drawn
                // first as an outline.
                val clanRegularN = nickLabelY + 18f
                val clanTag = "[${clanName}]"
                val clanColor = if (gameState.squadMemberIds.contains(id)) {
                    NicknameColors.getSquadColor()
                } else {
                    NicknameColors.color(name)
                }
                drawers.labelDrawer.draw(spriteBatch, clanTag, nickOutlineColor, x + 1f, clanRegularN + 1f)
                drawers.labelDrawer.draw(spriteBatch, clanTag, clanColor, x, clanRegularN)
            }

            val badgeR = 15f
            val badgeGap = LevelBadgeDrawer.horizontalSpace(badgeR)
            val wName = drawers.labelDrawer.getWidth(name)
            // Centers the badge and name row on `x`: the row is `badgeGap + name width` wide, and
            // the badge center is one radius in from the left edge.
            val rowLeft = x - (badgeGap + wName) / 2f
            val cx = rowLeft + badgeR
            val cy = nickLabelY + badgeR * 0.55f + 2.5f

            // The batch is ended so its queued sprites are flushed before the shape renderer draws
            // the badge background, and then reopened for the level text.
            spriteBatch.end()
            drawers.levelBadgeDrawer.drawWorldBackground(shapeRenderer, cx, cy, badgeR)
            spriteBatch.begin()
            drawers.levelBadgeDrawer.drawWorldLevel(
                spriteBatch,
                level,
                cx,
                cy,
                badgeR,
                Color(0.82f, 0.72f, 0.48f, 1f),
                Color(0f, 0f, 0f, 1f)
            )

            // Squad members share one color; everyone else gets a color derived from their name.
            val nickColor = if (gameState.squadMemberIds.contains(id)) {
                NicknameColors.getSquadColor()
            } else {
                NicknameColors.color(name)
            }
            drawers.labelDrawer.drawLeft(spriteBatch, name, nickOutlineColor, rowLeft + badgeGap + 1f, nickLabelY + 1f)
            drawers.labelDrawer.drawLeft(spriteBatch, name, nickColor, rowLeft + badgeGap, nickLabelY)
            // The crown sits 3px to the right of the name and is drawn at 14×14. If its texture
            // failed to load, nothing is drawn.
            if (premiumActive) {
                val tag = name
                val wTag = drawers.labelDrawer.getWidth(tag)
                val crownTex = premiumCrownTex
                if (crownTex != null) {
                    val cr = 14f
                    val nx = rowLeft + badgeGap + wTag + 3f
                    spriteBatch.draw(TextureRegion(crownTex), nx, nickLabelY - 2f, cr, cr)
                }
            }
        }

        // The aim line starts 17px from the hero's center along the aim angle.
        if (isHero()) {
            val h = gameState.hero
            val aiming = h?.isAiming == true
            val ad = h?.aimDirectionRad
            if (h != null && aiming && ad != null) {
                // Длина по дальности выстрела оружия (с бонусом), в пределах 90..175.
                val base = h.inventory.gun?.template?.dalnostrel?.toFloat()
                val effectiveLen = base?.let { it + h.weaponRangeBonus }
                // The length is the gun's `dalnostrel` plus the range bonus, clamped to 90..175:
                // 200 gives 175, and with no gun the length is 110.
                val len = effectiveLen?.coerceIn(90f, 175f) ?: 110f
                val ox = 14f + 3f
                drawers.aimDrawer.draw(
                    spriteBatch,
                    x + cos(ad) * ox,
                    y + height * 0.5f + sin(ad) * ox,
                    ad,
                    len
                )
            }
        }
        // Talk lines are drawn 30px above the sprite top, in the order they were added.
        drawers.talkDrawer.draw(
            spriteBatch,
            Color.WHITE,
            x,
            y + height + 30,
            talks.values
        )
        spriteBatch.end()
    }

    /**
     * Goes through the `x`/`y` setters, so `fields` follows. The y step is divided by 1.5.
     */
    fun move(delta: Float, speed: Float, direction: Float) {
        val x = this.x
        val y = this.y
        this.x = x + cos(direction) * speed * delta
        this.y = y + sin(direction) * speed * delta / 1.5f
    }

    /**
     * Returns false when there is no hero, because a null `playerId` never equals `id`.
     */
    private fun isHero(): Boolean {
        val heroId = gameState.hero?.playerId
        return heroId == id
    }

    /**
     * States come from `sync` (server strings) and from local intent in `act`. `getState` maps
     * each one to an animation name and `onUpdatedState` to sounds.
     */
    sealed class State {
        object IDLE : State()
        object Blocked : State()
        object Walk : State()
        object Run : State()
        object Attack : State()
        object Shoot : State()
        object Reloading : State()
        object Dead : State()
        object Sitting : State()
        object Impulse : State()
        /**
         * The one state that carries data; `syncSameState` compares `guitarId` so that switching
         * guitars counts as a transition.
         */
        class PlayOnGuitar(val guitarId: String) : State()
        object UsingItem : State()
        object Unjamming : State()
    }

    /**
     * Heal and damage events carry the resulting life value, not a delta, and apply only when
     * their target is this player.
     */
    override fun onEvent(event: EventBus.Event) {
        when (event) {
            is HealEvent -> if (event.targetId == id) life.life = event.life
            is DamageEvent -> if (event.targetId == id) life.life = event.life
        }
    }

    companion object {

        const val TYPE = "Player"

        /**
         * Keys of the shared field map. `FIELD_STATE` holds a string name that `sync` decodes; the
         * other keys hold Numbers or Strings that `sync` casts.
         */
        const val FIELD_STATE = 1

        const val FIELD_X = 2
        const val FIELD_Y = 3

        const val FIELD_DIRECTION = 4
        const val FIELD_SPEED = 5

        const val FIELD_GUITAR = 6

        const val FIELD_NAME = 7
        const val FIELD_CLAN = 8

        const val FIELD_LIFE = 9
        const val FIELD_MAXLIFE = 10

        const val FIELD_SKIN = 11

        const val FIELD_GUN = 12

        const val FIELD_RADIATION = 13
        const val FIELD_HOLOD = 14
        const val FIELD_GOLOD = 15
        const val FIELD_ZHAZDA = 16
        const val FIELD_KROVOTECH = 17
        const val FIELD_STAMINA = 18
        const val FIELD_BONFIRE_HEAL = 19

        /**
         * Read by `sync` only when a state arrives in the same update.
         */
        const val FIELD_LAST_HIT_TEXT = 20

        const val FIELD_HAS_HEAL_BUFF = 21
        const val FIELD_HAS_SATIETY_BUFF = 22

        const val FIELD_LEVEL = 23

        const val FIELD_PREMIUM = 24

        const val FIELD_WAITING_HELP = 25

        const val FIELD_WOUNDED = 26
        const val FIELD_FIZARMOR = 27
        const val FIELD_ELLARMOR = 28
        const val FIELD_PULLARMOR = 29
        const val FIELD_STAMINA_MAX = 30
        const val FIELD_USE_CAST_SEC = 31

        
        /** Квест, при котором стрелка к артефакту на map-battle-3 показывается на любой дистанции. */
        private const val TUTORIAL_QUEST_ART_ID = 102

        /**
         * Loaded once for all players on first use; a load failure yields null instead of
         * throwing.
         */
        private val premiumCrownTex: Texture? by lazy { runCatching { Texture("premium_crown.png") }.getOrNull() }

        /**
         * Maps the direction codes 2..9 to animation suffixes; any other code gives null, and
         * `mapViewsState` then throws.
         */
        private fun whatIsDirection(direction: Int): String? {
            return when (direction) {
                2 -> "up"
                3 -> "right"
                4 -> "down"
                5 -> "left"
                6 -> "up_right"
                7 -> "right_down"
                8 -> "left_down"
                9 -> "up_left"
                else -> null
            }
        }

        /**
         * While aiming, movement and idle poses are replaced by `idle_with_gun`; action and Dead
         * poses keep their own animation.
         */
        private fun getState(state: State, gunType: String, forceAim: Boolean): String {
            if (forceAim && state !is State.Attack && state !is State.Shoot
                && state !is State.Reloading && state !is State.Unjamming
                && state !is State.UsingItem && state !is State.Dead
            ) {
                return "idle_with_gun"
            }
            return when (state) {
                is State.IDLE -> "idle"
                is State.Blocked -> "idle"
                is State.Walk -> "walk"
                is State.Run -> "run"
                is State.Reloading -> when (gunType) {
                    "pistol" -> "reload_pistol"
                    "machine_gun" -> "reload_automate"
                    "shotgun" -> "reload_shotgun"
                    else -> "idle"
                }
                is State.Unjamming -> when (gunType) {
                    "pistol" -> "reload_pistol"
                    "machine_gun" -> "reload_automate"
                    "shotgun" -> "reload_shotgun"
                    else -> "idle"
                }
                is State.Attack -> {
                    // Ближний бой: поза idle_with_gun
                    "idle_with_gun"
                }
                is State.Shoot -> {
                    // Weapon poses exist only for "pistol", "machine_gun" and "shotgun"; any other
                    // gun type falls back to "idle".
                    when (gunType) {
                        "pistol" -> "shoot_pistol"
                        "machine_gun" -> "shoot_automate"
                        "shotgun" -> "shoot_shotgun"
                        else -> "idle"
                    }
                }
                is State.Dead -> "dead"
                is State.Sitting -> "sitting"
                is State.Impulse -> "dead"
                is State.PlayOnGuitar -> "guitar"
                is State.UsingItem -> {
                    "reload_pistol"
                }
            }
        }

        /**
         * Builds "root.<pose>.<direction>". For example, Shoot with "pistol" and direction code 3
         * gives "root.shoot_pistol.right".
         */
        private fun mapViewsState(state: State, gunType: String, direction: Float, forceAim: Boolean = false): String {
            val s = getState(state, gunType, forceAim)
            val d = Position.detectNapravlenie(direction)
            val dd = whatIsDirection(d) ?: throw Exception("Direction not found: $d")
            return "root.${s}.${dd}"
        }

        /**
         * Treats two states as the same when their classes match, so repeated identical server
         * states do not restart transitions.
         */
        private fun syncSameState(a: State, b: State): Boolean {
            return when (a) {
                is State.PlayOnGuitar -> b is State.PlayOnGuitar && a.guitarId == b.guitarId
                else -> a::class == b::class
            }
        }
    }

    /**
     * Delegates to the `HasState` implementation by name.
     */
    override fun setState(state: State) {
        super<HasState>.setState(state)
    }

    // --- NET interpolation buffer ---
    private data class NetSample(val t: Long, val x: Float, val y: Float)

    /**
     * Applies a server update (or the initial field map). Order matters: stats first, then the
     * state transition, then direction and position (both skipped while Dead), then the other
     * fields and the skin, and finally the animation key.
     */
    override fun sync(fields: Map<Int, Any>) {
        // Живучесть/статы обновляем раньше всего — Dead не запрещает это

        (fields[FIELD_LIFE] as? Number)?.let { life.life = it.toFloat() }
        (fields[FIELD_MAXLIFE] as? Number)?.let { life.maxLife = it.toFloat() }

        /**
         * Optional keys are applied only when present; a present value of the wrong type throws on
         * the cast.
         */
        fields[FIELD_STAMINA]?.let { stamina = (it as Number).toInt() }
        fields[FIELD_STAMINA_MAX]?.let {
            // The floor of 1 is also written back into the player's own `fields`.
            staminaMax = (it as Number).toInt().coerceAtLeast(1)
            this.fields[FIELD_STAMINA_MAX] = staminaMax
        }
        fields[FIELD_BONFIRE_HEAL]?.let { bonfireHealActive = (it as Number).toInt() }

        /**
         * The server's "Move" maps to Walk, and any unknown name becomes IDLE. "GuitarPlay" also
         * requires `FIELD_GUITAR` as a String.
         */
        val newStateStr = fields[FIELD_STATE] as? String
        val tmpState: State? = newStateStr?.let { stateName ->
            when (stateName) {
                "Run" -> State.Run
                "Move" -> State.Walk
                "Blocked" -> State.Blocked
                "Attack" -> State.Attack
                "Shoot" -> State.Shoot
                "UsingItem" -> State.UsingItem
                "Unjamming" -> State.Unjamming
                "Reloading" -> State.Reloading
                "GuitarPlay" -> State.PlayOnGuitar(fields[FIELD_GUITAR] as String)
                "Impulse" -> State.Impulse
                "Sitting" -> State.Sitting
                "Dead" -> State.Dead
                "IDLE" -> State.IDLE
                else -> State.IDLE
            }
        }

        // Переход состояния применяем и в Dead, а позицию/направление — только если НЕ Dead.
        val isDeadTick = (currentState is State.Dead)
        /**
         * True only when a state arrived and it differs from the current one by `syncSameState`.
         */
        val transitioning = (tmpState != null && !syncSameState(currentState, tmpState))

        /**
         * Records whether the latest remote state counts as moving; `act` reads this for its
         * fresh-stop check.
         */
        if (!isHero() && tmpState != null) {
            lastServerStateSyncMs = System.currentTimeMillis()
            lastServerStateMovingRemote = tmpState is State.Walk || tmpState is State.Run || tmpState is State.Blocked
        }

        // FIELD_LAST_HIT_TEXT — текст последнего удара; запоминаем, если пришёл вместе с состоянием.
        if (tmpState != null) {
            (fields[FIELD_LAST_HIT_TEXT] as String?)?.let { text -> if (text.isNotBlank()) pendingCritText = text }
        }

        // Если сервер уже прислал "живое" состояние, а локально мы ещё Dead — оживляем объект.
        if (isDeadTick && tmpState != null && tmpState !is State.Dead && life.life <= 0f && life.maxLife > 0f) {
            // If the player is locally Dead but the server sends a live state while life is still
            // at or below 0, life is refilled to `maxLife`, provided `maxLife` is positive.
            life.life = life.maxLife
        }

        if (transitioning) {
            // Герой держит движение, а пришёл IDLE/Blocked — держим Walk/Run.
            // Reloading/Unjamming не перебиваем.
            val heroObj = gameState.hero
            // While the hero holds a move input, an incoming IDLE/Blocked is replaced by Walk/Run,
            // so the animation does not stutter between server ticks.
            if (isHero() && tmpState != null &&
                heroObj?.isMoveWanted == true &&
                (tmpState is State.IDLE || tmpState is State.Blocked) &&
                heroObj != null && currentState !is State.Reloading && currentState !is State.Unjamming) {
                val run = heroObj.isRunWanted
                setState(if (run) State.Run else State.Walk)
            } else {
                // `transitioning` is only true when `tmpState` is non-null.
                setState(tmpState!!)
            }
        } else if (isHero() && tmpState != null) {
            // Состояние не сменилось, но сервер прислал IDLE/Blocked, а герой держит движение —
            // возвращаем Walk/Run. Reloading/Unjamming не затрагиваем.
            val heroObj = gameState.hero
            // Same override when the state did not change: the hero is still IDLE/Blocked but
            // wants to move, so Walk/Run is started.
            if (heroObj != null &&
                heroObj.isMoveWanted &&
                (tmpState is State.IDLE || tmpState is State.Blocked) &&
                (currentState is State.IDLE || currentState is State.Blocked) &&
                currentState !is State.Reloading && currentState !is State.Unjamming) {
                setState(if (heroObj.isRunWanted) State.Run else State.Walk)
            }
        }

        // --- Direction ---
        fields[FIELD_DIRECTION]?.let {
            // A dead player ignores direction updates.
            if (currentState is State.Dead) return@let
            val newDir = (it as Number).toFloat()
            if (isHero()) {
                // Не перетираем направление, пока герой целится или стреляет.
                val hero = gameState.hero
                // While the hero aims, or shoots or attacks with an aim angle available, the
                // server direction is ignored so that local aim turning in `act` is not
                // overwritten.
                val skipDirFromServer = hero != null && (
                    (hero.isAiming && (hero.aimDirectionRad != null || hero.rawAimDirectionRad != null)) ||
                        ((currentState is State.Shoot || currentState is State.Attack) &&
                            (hero.rawAimDirectionRad != null || hero.aimDirectionRad != null))
                )
                if (!skipDirFromServer) {
                    direction = newDir
                    this.fields[FIELD_DIRECTION] = direction
                }
            } else {
                // Remote: лёгкое плавное догоняние в act(), чтобы поворот не подёргивался на сетевых тиках.
                targetDir = newDir
                // For remote players only the target and its arrival time are stored; `act` turns
                // toward it, except for the sharp turns snapped below.
                lastRemoteDirSyncMs = System.currentTimeMillis()
                var d = targetDir - direction
                while (d > PI.toFloat()) d -= (2f * PI.toFloat())
                while (d < -PI.toFloat()) d += (2f * PI.toFloat())
                // Большое изменение угла (разворот) — доворачиваем мгновенно.
                if (kotlin.math.abs(d) > 1.25f) {
                    // Turns larger than 1.25 rad (after wrapping) are applied immediately.
                    direction = targetDir
                    this.fields[FIELD_DIRECTION] = direction
                }
            }
        }

        // --- Position (только если объект не Dead) ---
        var gotPos = false
        var heroGotPosThisSync = false
        /**
         * Hero corrections per axis: a difference of 10px is ignored, 30px is stored as the error
         * to roll off, and 200px snaps at once and clears the error. Remote players only store the
         * value as `netX`/`netY`.
         */
        fields[FIELD_X]?.let {
            if (currentState is State.Dead) return@let
            val sx = (it as Number).toFloat()
            if (isHero()) {
                heroGotPosThisSync = true
                val dx = sx - posX
                if (kotlin.math.abs(dx) > HERO_TELEPORT_THRESHOLD) {
                    posX = sx
                    this.fields[FIELD_X] = posX
                    heroErrX = 0f
                } else if (kotlin.math.abs(dx) > HERO_IGNORE_ERR) {
                    heroErrX = dx
                }
            } else {
                netX = sx
                gotPos = true
            }
        }
        fields[FIELD_Y]?.let {
            if (currentState is State.Dead) return@let
            val sy = (it as Number).toFloat()
            if (isHero()) {
                heroGotPosThisSync = true
                val dy = sy - posY
                if (kotlin.math.abs(dy) > HERO_TELEPORT_THRESHOLD) {
                    posY = sy
                    this.fields[FIELD_Y] = posY
                    heroErrY = 0f
                } else if (kotlin.math.abs(dy) > HERO_IGNORE_ERR) {
                    heroErrY = dy
                }
            } else {
                netY = sy
                gotPos = true
            }
        }
        /**
         * When the server reports the hero as Walk, Run or Blocked, any error stored in this
         * update is dropped, so the local prediction is not pulled back.
         */
        if (isHero() && heroGotPosThisSync) {
            when (tmpState) {
                is State.Run, is State.Walk, is State.Blocked -> { heroErrX = 0f; heroErrY = 0f }
                else -> {}
            }
        }
        // Герой по STOP (IDLE) сразу встаёт в позицию из sync — без докатки
        if (isHero() && newStateStr == "IDLE") {
            // On an IDLE from the server while the hero wants no movement, the hero is placed
            // exactly at the server position and both errors are cleared.
            val heroObj = gameState.hero
            if (heroObj != null && !heroObj.isMoveWanted) {
                val sx = fields[FIELD_X] as? Number
                val sy = fields[FIELD_Y] as? Number
                if (sx != null && sy != null) {
                    posX = sx.toFloat()
                    posY = sy.toFloat()
                    heroErrX = 0f
                    heroErrY = 0f
                    this.fields[FIELD_X] = posX
                    this.fields[FIELD_Y] = posY
                }
            }
        }
        /**
         * A remote sample is buffered only when a coordinate arrived and the player is alive; a
         * sample with only one axis uses the previous value of the other.
         */
        if (!isHero() && gotPos && currentState !is State.Dead) {
            pushNetSample(System.currentTimeMillis(), netX, netY)
        }

        // --- Other fields ---
        fields[FIELD_SPEED]?.let { speed = (it as Number).toFloat() }
        fields[FIELD_NAME]?.let { name = it as String }
        fields[FIELD_LEVEL]?.let { level = (it as Number).toInt().coerceIn(1, 100) }
        fields[FIELD_CLAN]?.let { clanName = it as String? }

        fields[FIELD_GUN]?.let { gunType = it as String }
        fields[FIELD_RADIATION]?.let { radiation = (it as Number).toFloat() }
        fields[FIELD_HOLOD]?.let { holod = (it as Number).toFloat() }
        /**
         * `golod` and `zhazda` are never allowed below 0.
         */
        fields[FIELD_GOLOD]?.let { golod = (it as Number).toFloat().coerceAtLeast(0f) }
        fields[FIELD_ZHAZDA]?.let { zhazda = (it as Number).toFloat().coerceAtLeast(0f) }
        fields[FIELD_KROVOTECH]?.let { krovotech = (it as Number).toFloat() }
        fields[FIELD_HAS_HEAL_BUFF]?.let { hasHealBuff = (it as Number).toInt() != 0 }
        fields[FIELD_HAS_SATIETY_BUFF]?.let { hasSatietyBuff = (it as Number).toInt() != 0 }
        fields[FIELD_PREMIUM]?.let { premiumActive = (it as Number).toInt() != 0 }
        fields[FIELD_WAITING_HELP]?.let { waitingForHelp = (it as Number).toInt() != 0 }
        fields[FIELD_WOUNDED]?.let { hasWoundedDebuff = (it as Number).toInt() != 0 }
        /**
         * Armor values are also written back into the player's own `fields`.
         */
        fields[FIELD_FIZARMOR]?.let {
            val v = (it as Number).toInt()
            fizarmor = v
            this.fields[FIELD_FIZARMOR] = v
        }
        fields[FIELD_ELLARMOR]?.let {
            val v = (it as Number).toInt()
            ellarmor = v
            this.fields[FIELD_ELLARMOR] = v
        }
        fields[FIELD_USE_CAST_SEC]?.let {
            // A negative cast length is stored as 0, which makes `usingItemCastDuration` use the
            // fallback.
            useCastDurationSec = (it as Number).toFloat().coerceAtLeast(0f)
        }
        fields[FIELD_PULLARMOR]?.let {
            val v = (it as Number).toInt()
            pullarmor = v
            this.fields[FIELD_PULLARMOR] = v
        }

        // Skin: не пересоздаём VIEW, если объект не сменился
        fields[FIELD_SKIN]?.let {
            // Looks up the view object for the skin, falling back first to "player_default" and
            // then to "player_bandit".
            skin = it as String
            val newObj =
                (gameState.dynamicObjects["player_$skin"] as PzoObject?)
                    ?: (gameState.dynamicObjects["player_default"] as PzoObject?)
                    ?: (gameState.dynamicObjects["player_bandit"] as PzoObject?)
            // The view object is replaced only when the lookup returns a different object.
            if (newObj != obj) obj = newObj
        }

        /**
         * The animation key is always recomputed here, since the state, direction or weapon may
         * all have changed in this update.
         */
        val gunSync = effectiveGunType()
        val aimForWeapon = (isHero()) && gameState.hero?.isAiming == true
        val key = mapViewsState(currentState, gunSync, direction, forceAim = aimForWeapon)
        /**
         * When the player was already Dead before this update, the view is set once if no key
         * exists yet and otherwise left alone, so the death animation does not restart.
         */
        if (currentState is State.Dead && beforeState is State.Dead) {
            if (lastViewKey == null) {
                setViewsState(key, active = true)
                lastViewKey = key
            }
            return
        }
        // Перезапускаем анимацию только при смене ключа.
        val needRestart = lastViewKey != key
        /**
         * `setViewsState` receives the key on every update, but with `active` only when the key
         * changed.
         */
        setViewsState(key, active = needRestart)
        lastViewKey = key
    }

    /**
     * Adds a remote position with its local arrival time. Depending on the gap to the last sample
     * it may clear the buffer, adapt the render delay, snap on a large jump, or reject an outlier.
     */
    private fun pushNetSample(t: Long, x: Float, y: Float) {
        // 1) если буфер пуст — просто стартуем
        if (netBuf.isNotEmpty()) {
            val last = netBuf.last()
            val dt = t - last.t

            // 2) слишком большой разрыв — буфер устарел, чистим
            if (dt > GAP_RESET_MS) {
                // The sample is still added below, starting a fresh buffer.
                netBuf.clear()
            } else if (dt in 1..OUTLIER_DT_MAX_MS) {
                // 5) адаптируем задержку под реальную частоту пакетов
                avgDtMs += (dt - avgDtMs) * 0.08f
                // Worked step with avgDtMs = 60 and dt = 100: avg becomes 63.2, and wanted = 126,
                // which is clamped to 150.
                val wanted = (avgDtMs * 2.0f).toLong().coerceIn(RENDER_DELAY_MIN, RENDER_DELAY_MAX)
                val step = ((wanted - renderDelayMs) * 0.05f).toLong()
                // From 140, a step of 10 × 0.05 truncates to 0, so the delay moves by a single
                // millisecond, to 141. Larger gaps move by 5% per sample.
                renderDelayMs += if (step != 0L) step else (wanted - renderDelayMs).coerceIn(-1L, 1L)

                // 4) SNAP при телепорте/респавне
                val dx = x - last.x
                val dy = y - last.y
                val dist = kotlin.math.sqrt(dx * dx + dy * dy)
                // A jump over 900px replaces the whole buffer with this sample, so interpolation
                // never slides across the map.
                if (dist > HARD_SNAP_DIST) {
                    netBuf.clear()
                    netBuf.addLast(NetSample(t, x, y))
                    while (netBuf.size > NET_BUF_SIZE) netBuf.removeFirst()
                    return
                }

                // 3) игнор выбросов (скачок слишком большой для скорости)
                val sp = speed.coerceAtLeast(60f)
                // An outlier returns early and is neither added nor counted; the adapted delay
                // above is kept.
                val maxDist = sp * (dt / 1000f) * OUTLIER_SPEED_MULT + OUTLIER_EXTRA_PX
                if (dist > maxDist) return
            }
            // если dt<1 или dt>OUTLIER_DT_MAX_MS — не чистим буфер, просто добавим ниже
        }

        // Samples with a dt of 0 or over 250 ms skip the checks and are added directly; the oldest
        // sample is dropped past 8.
        netBuf.addLast(NetSample(t, x, y))
        while (netBuf.size > NET_BUF_SIZE) netBuf.removeFirst()
    }
    /**
     * Returns the position at `renderT`: null when the buffer is empty, the only sample when there
     * is one, otherwise a linear interpolation between the samples around `renderT`, or a short
     * extrapolation past the newest.
     */
    private fun sampleAt(renderT: Long): Pair<Float, Float>? {
        val n = netBuf.size
        if (n == 0) return null
        if (n == 1) return netBuf.first().let { it.x to it.y }

        var prev: NetSample? = null
        for (cur in netBuf) {
            // Finds the first sample at or after `renderT` that has a predecessor. A `renderT`
            // earlier than every sample therefore clamps to the first pair with a = 0.
            if (prev != null && cur.t >= renderT) {
                val t0 = prev.t
                val t1 = cur.t
                if (t1 <= t0) return cur.x to cur.y
                // With samples at t = 1000 (x = 0) and t = 1100 (x = 50), a renderT of 1040 gives
                // a = 0.4 and x = 20.
                val a = ((renderT - t0).toFloat() / (t1 - t0).toFloat()).coerceIn(0f, 1f)
                val x = prev.x + (cur.x - prev.x) * a
                val y = prev.y + (cur.y - prev.y) * a
                return x to y
            }
            prev = cur
        }
        // Past the newest sample, velocity is taken from the last two samples in pixels per
        // millisecond.
        val last = netBuf.last()
        val prevLast = netBuf.elementAtOrNull(n - 2) ?: last

        val dt = (last.t - prevLast.t).coerceAtLeast(1L).toFloat()
        var vx = (last.x - prevLast.x) / dt
        var vy = (last.y - prevLast.y) / dt
        val sp = speed.coerceAtLeast(60f)
        // Velocity is capped at 1.4 × `max(speed, 60)` per second. With speed 100 that is 0.14
        // px/ms, so the 8 ms limit adds at most about 1.1px.
        val maxV = (sp * 1.4f) / 1000f
        val vLen = kotlin.math.sqrt(vx * vx + vy * vy)
        if (vLen > maxV && vLen > 0.0001f) {
            val s = maxV / vLen
            vx *= s
            vy *= s
        }

        // Extrapolation never goes backward and never more than 8 ms ahead.
        val ahead = (renderT - last.t).coerceIn(0L, EXTRAP_MAX_MS).toFloat()
        val ex = last.x + vx * ahead
        val ey = last.y + vy * ahead
        return ex to ey
    }

    /**
     * Walks the deque from the front to index `idx`; out-of-range indices give null.
     */
    private fun <T> ArrayDeque<T>.elementAtOrNull(idx: Int): T? {
        if (idx < 0 || idx >= size) return null
        var i = 0
        for (e in this) {
            if (i == idx) return e
            i++
        }
        return null
    }
}
