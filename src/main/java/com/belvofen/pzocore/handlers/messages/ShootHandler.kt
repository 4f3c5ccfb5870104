/*
 * Turns a server shot report into client-side effects: tracer bullets, extra shotgun pellets,
 * blood on a hit, ejected casings, camera recoil on the hero's own shots and a distance-scaled
 * shot sound. The gun type drives each branch. For own shots resolveShotGunType reads it from the
 * hero's inventory; for remote shots it uses the packet, then the shooter's Player object, falling
 * back to "pistol". Effects are appended to gameState pools, and only the recoil fields
 * accumulate.
 */
package com.belvofen.pzocore.handlers.messages

import com.badlogic.gdx.graphics.Color
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.moves.ShootResponseBin
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class ShootHandler(private val gameState: GameState) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is ShootResponseBin) return
        val sx = response.sx
        val sy = response.sy
        val ex = response.ex
        val ey = response.ey
        val shooterId = response.id

        val hero = gameState.hero
        // A shot is "own" only when the packet id matches the hero's playerId; with no hero, every
        // shot counts as remote.
        val isOwnShot = (hero != null && shooterId == hero.playerId)

        // Resolve gun type: own shots come from local inventory
        val shotGunType = resolveShotGunType(response, shooterId, isOwnShot)

        // Trace: pre-spawn all world-space visuals
        gameState.bulletsPool.add(GameState.Bullet(sx, sy, ex, ey, shotGunType))

        if (shotGunType == "shotgun") {
            val baseDir = atan2(ey - sy, ex - sx)
            // The length is clamped to at least 1, so a zero-length shot still yields pellet
            // endpoints.
            val dist = kotlin.math.sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy)).coerceAtLeast(1f)
            // Eight pellets fan out symmetrically, up to 12 degrees each side, with none on the
            // centre line, where the main tracer already lies.
            val spreadDeg = floatArrayOf(-12f, -9f, -6f, -3f, 3f, 6f, 9f, 12f)
            for (deg in spreadDeg) {
                val a = baseDir + deg * 0.017453292f
                // Each pellet reaches 72% to 105% of the shot length, but at least 22 units; for
                // example, dist 100 with a random 0.5 gives 88.5.
                val len = dist * (0.72f + Random.nextFloat() * 0.33f)
                val px = sx + cos(a) * len.coerceAtLeast(22f)
                val py = sy + sin(a) * len.coerceAtLeast(22f)
                gameState.bulletsPool.add(GameState.Bullet(sx, sy, px, py, shotGunType))
            }
        }

        // Blood impact at endpoint
        if (response.hitEntityId > 0) {
            spawnBloodImpact(gameState, sx, sy, ex, ey, shotGunType)
        }

        // Brass casings: launched upward and to the right of the gun
        val shotDir = atan2(ey - sy, ex - sx)
        val shellCount = if (shotGunType == "shotgun") 2 else 1
        repeat(shellCount) {
            // Casings are thrown at shotDir minus 90 degrees, perpendicular to the shot, with up
            // to about ±0.28 rad of jitter.
            val side = shotDir - PI.toFloat() * 0.5f
            val jitter = (Random.nextFloat() - 0.5f) * 0.55f
            val speed = when (shotGunType) {
                "shotgun" -> 65f + Random.nextFloat() * 40f
                "machine_gun" -> 85f + Random.nextFloat() * 50f
                else -> 72f + Random.nextFloat() * 40f
            }
            val vx = cos(side + jitter) * speed
            // vy gets an extra 42 to 68 on top of the sideways throw.
            val vy = sin(side + jitter) * speed + 42f + Random.nextFloat() * 26f
            // The casing starts 8 units along x and 5 along y toward the aim, raised by 7 on y.
            val casingStartX = sx + cos(shotDir) * 8f
            val casingStartY = sy + sin(shotDir) * 5f + 7f
            gameState.casingsPool.add(
                GameState.Casing(
                    casingStartX, casingStartY, vx, vy,
                    -320f + Random.nextFloat() * 640f,
                    when (shotGunType) { "shotgun" -> 3.2f; "machine_gun" -> 2.6f; else -> 2.9f },
                    0.55f + Random.nextFloat() * 0.25f,
                    Color(0.9f, 0.74f, 0.36f, 0.95f)
                )
            )
        }

        // Tiny screen shake on own shot
        if (isOwnShot) {
            val shotDir = atan2(ey - sy, ex - sx)
            val k = when (shotGunType) {
                "shotgun" -> 0.65f
                "machine_gun" -> 0.28f
                else -> 0.38f
            }
            // Recoil pushes the camera against the shot and adds 20% of k on y. Firing along +x
            // with a shotgun adds -0.65 to cameraRecoilX and +0.13 to cameraRecoilY; repeated
            // shots add up.
            gameState.cameraRecoilX += -cos(shotDir) * k
            gameState.cameraRecoilY += (-sin(shotDir) * k) + (k * 0.2f)
        }

        // Shot sound: volume falls off with distance from the hero
        val shooterPla = if (hero != null)
            (gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player) else null
        // shooterPla is the hero's own Player object, so the distance runs from the hero to the
        // shot origin. With no hero or no such object, the origin itself is used, giving a volume
        // of 1.
        val heroX = shooterPla?.x ?: sx
        val heroY = shooterPla?.y ?: sy
        val distM = sqrt((heroX - sx).toDouble() * (heroX - sx) + (heroY - sy).toDouble() * (heroY - sy)).toFloat()
        // Volume falls linearly toward zero at 900 units and never drops below 0.05: 450 units
        // gives 0.5, and 1000 gives 0.05.
        val vol   = (1f - distM / 900f).coerceIn(0.05f, 1f)
        // Own shot: item type from hero inventory
        // Remote shot: use resolved shotGunType from packet/player entity
        Sounds.playShot(if (isOwnShot) hero?.inventory?.gun?.template?.typeItem else shotGunType, vol)
    }

    private fun resolveShotGunType(response: ShootResponseBin, shooterId: Int, isOwnShot: Boolean): String {
        if (isOwnShot) {
            return gameState.hero?.inventory?.gun?.template?.gunType ?: "pistol"
        }
        // A blank packet gunType counts as absent, so the lookup moves on to the Player entity.
        return response.gunType?.takeIf { it.isNotBlank() }
            ?: (gameState.remoteObjectProcessor.getObject(shooterId) as? Player)?.gunType
            ?: "pistol"
    }

    private fun spawnBloodImpact(gs: GameState, sx: Float, sy: Float, ex: Float, ey: Float, gunType: String) {
        val dx = ex - sx
        val dy = ey - sy
        // Clamping to 8 keeps the unit-vector division finite when the start and end points
        // coincide.
        val dist = sqrt(dx * dx + dy * dy).coerceAtLeast(8f)
        val ux = dx / dist
        val uy = dy / dist
        // backAng points from the impact back toward the shooter, so drops spray out of the entry
        // side.
        val backAng = atan2(uy, ux) + PI.toFloat()
        val particleCount = when (gunType) {
            "shotgun" -> 22
            "machine_gun" -> 16
            else -> 13
        }
        repeat(particleCount) {
            // Drops spread up to about ±0.72 rad around backAng, and vx and vy get further random
            // drift, vy only in the positive direction.
            val spread = (Random.nextFloat() - 0.5f) * 1.45f
            val a = backAng + spread
            val speed = 85f + Random.nextFloat() * 185f
            val vx = cos(a) * speed + (Random.nextFloat() - 0.5f) * 48f
            val vy = sin(a) * speed + Random.nextFloat() * 68f
            val w = 2f + Random.nextFloat() * 4.8f
            val h = 1f + Random.nextFloat() * 3f
            val r = 0.46f + Random.nextFloat() * 0.34f
            val g = 0.03f + Random.nextFloat() * 0.1f
            val b = 0.05f + Random.nextFloat() * 0.11f
            gs.bloodDropsPool.add(
                GameState.BloodDrop(
                    ex + (Random.nextFloat() - 0.5f) * 7f,
                    ey + (Random.nextFloat() - 0.5f) * 5f,
                    vx, vy,
                    Random.nextFloat() * 360f,
                    -450f + Random.nextFloat() * 900f,
                    w, h,
                    0.4f + Random.nextFloat() * 0.42f,
                    Color(r, g, b, 0.9f)
                )
            )
        }
        // Five larger, fainter splats follow; they pass zero where the droplets above randomise
        // the fifth and sixth constructor arguments.
        repeat(5) {
            val a = backAng + (Random.nextFloat() - 0.5f) * 1.0f
            val speed = 35f + Random.nextFloat() * 85f
            gs.bloodDropsPool.add(
                GameState.BloodDrop(
                    ex + (Random.nextFloat() - 0.5f) * 4f,
                    ey + (Random.nextFloat() - 0.5f) * 4f,
                    cos(a) * speed,
                    sin(a) * speed + 22f + Random.nextFloat() * 35f,
                    0f,
                    0f,
                    5f + Random.nextFloat() * 9f,
                    3.5f + Random.nextFloat() * 6f,
                    0.2f + Random.nextFloat() * 0.14f,
                    Color(0.62f, 0.07f, 0.09f, 0.42f)
                )
            )
        }
    }
}
