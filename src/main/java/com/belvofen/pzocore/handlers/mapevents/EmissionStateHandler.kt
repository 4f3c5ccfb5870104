/*
 * Applies server emission-phase updates to GameState and turns phase changes into one-off effects.
 * Each call records the phase, seconds remaining and shelter flag, and then compares the new phase
 * with the one stored by the previous call. A sound plays once when phase 1 arrives. A random
 * screen-shake offset is set on the exact steps 2→3 and 3→4.
 */
package com.belvofen.pzocore.handlers.mapevents

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.events.EmissionStateResponseBin
import kotlin.random.Random

/**
 * Обрабатывает EmissionStateResponse — полное состояние фаз емиссии.
 */
class EmissionStateHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is EmissionStateResponseBin) return

        // Сохраняем предыдущую фазу для детектирования переходов
        val prevPhase = gameState.lastEmissionPhase

        // Обновляем состояние
        gameState.emissionPhase = response.phase
        gameState.emissionSecRemaining = response.secRemaining
        gameState.emissionInShelter = response.inShelter
        gameState.lastEmissionPhase = response.phase

        // ── Предупреждение ────────────────────────────────────────────────────
        when (response.phase) {
            1 -> { // pre_warning
                // The flag keeps repeated phase-1 updates from replaying the sound. Only phase 0
                // clears it, so a return to phase 1 from phase 2 or higher stays silent.
                if (!gameState.emissionPreWarningShown) {
                    gameState.emissionPreWarningShown = true
                    Sounds.playRecVibros(0.9f)
                }
            }
            0 -> { gameState.emissionPreWarningShown = false }
            else -> {}
        }

        // ── Переход 2→3 ─── случайный толчок экрана ──────────────────────────
        if (response.phase == 3 && prevPhase == 2) {
            // nextFloat() is in [0,1), so each axis lands in [-10,10). For example, 0.75 gives 0.5
            // and then 5. A jump from 2 straight to 4 matches neither check and sets no burst.
            gameState.emissionPhaseShakeBurst = Pair(
                (Random.nextFloat() * 2f - 1f) * 10f,
                (Random.nextFloat() * 2f - 1f) * 10f
            )
        }

        // ── Переход 3→4 ─── случайный толчок экрана ──────────────────────────
        if (response.phase == 4 && prevPhase == 3) {
            gameState.emissionPhaseShakeBurst = Pair(
                (Random.nextFloat() * 2f - 1f) * 10f,
                (Random.nextFloat() * 2f - 1f) * 10f
            )
        }
    }
}
