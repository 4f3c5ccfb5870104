package com.belvofen.pzocore.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.utils.viewport.StretchViewport
import com.badlogic.gdx.utils.viewport.Viewport
import kotlin.math.min

/**
 * Отображение на узком экране: UI-вьюпорт [StretchViewport] и автомасштаб HUD для телефонов.
 */
object MobileUi {

    /** Меньший размер экрана (короткая сторона) в dp, начиная с которого не считаем «телефоном». */
    private const val PHONE_MAX_SHORTEST_DP = 600f

    /** На таком и меньшем `short dp` применяется [HUD_SCALE_MAX]. */
    private const val HUD_DP_COMPACT = 332f

    /** На таком и больше `short dp` — HUD больше не увеличиваем. */
    private const val HUD_DP_WIDE_PHONE = 440f

    /** Потолок комфортного увеличения HUD. */
    private const val HUD_SCALE_MAX = 1.26f

    fun isPhoneLayout(screenW: Int, screenH: Int): Boolean {
        if (!MobileTextInputFix.isMobileOs()) return false
        // The shorter side is floored at 1 px and the density at 0.75, so the result never divides
        // by zero. For example, 1080 px at density 2.75 gives about 393 dp, which counts as a
        // phone.
        val minPx = min(screenW, screenH).coerceAtLeast(1)
        val density = Gdx.graphics.density.coerceAtLeast(0.75f)
        return minPx / density < PHONE_MAX_SHORTEST_DP
    }

    /** Короткая сторона в dp: эвристика «узкий/средний/широкий» для HUD. */
    fun shortestSideDp(screenW: Int, screenH: Int): Float {
        val minPx = min(screenW, screenH).coerceAtLeast(1)
        val density = Gdx.graphics.density.coerceAtLeast(0.75f)
        return minPx / density
    }

    /** Общий масштаб HUD: 1 вне телефонной раскладки, иначе по короткой стороне в dp. */
    fun hudUniformScale(): Float {
        if (!MobileTextInputFix.isMobileOs()) return 1f
        if (!isPhoneLayout(Gdx.graphics.width, Gdx.graphics.height)) return 1f
        val sdp = shortestSideDp(Gdx.graphics.width, Gdx.graphics.height)
        return hudComfortScaleForShortDp(sdp)
    }

    /**
     * [HUD_DP_COMPACT] … [HUD_DP_WIDE_PHONE] → [HUD_SCALE_MAX] … 1.
     */
    private fun hudComfortScaleForShortDp(sdp: Float): Float = when {
        sdp <= HUD_DP_COMPACT -> HUD_SCALE_MAX
        sdp >= HUD_DP_WIDE_PHONE -> 1f
        else -> {
            // Linear from 1.26 down to 1. For example, 386 dp gives t = 0.5 and a scale of 1.13.
            val t = (sdp - HUD_DP_COMPACT) / (HUD_DP_WIDE_PHONE - HUD_DP_COMPACT)
            HUD_SCALE_MAX + (1f - HUD_SCALE_MAX) * t
        }
    }

    /** Стандартный UI-вьюпорт: мир растягивается на экран (без полос letterbox). */
    fun createUiViewport(worldW: Float, worldH: Float): Viewport =
        StretchViewport(worldW, worldH, OrthographicCamera())

    private fun isPhoneHudScale(): Boolean =
        MobileTextInputFix.isMobileOs() && isPhoneLayout(Gdx.graphics.width, Gdx.graphics.height)

    fun rightHudScale(): Float = 1f
    fun topRightHudScale(): Float = 1f
    fun minimapScale(): Float = 1f
    fun fastSlotsScale(): Float = 1f

    /** Нижний отступ HUD (px). */
    fun bottomHudPad(): Float = if (isPhoneHudScale()) 26f else 50f

    /** Размер ячейки сетки в диалогах (px). */
    fun dialogGridCellSize(): Float {
        if (!MobileTextInputFix.isMobileOs()) return 44f
        val w = Gdx.graphics.width
        val h = Gdx.graphics.height
        if (!isPhoneLayout(w, h)) return 44f
        val sdp = shortestSideDp(w, h)
        return when {
            // Narrower phones get smaller cells. For example, 393 dp gets 43 px.
            sdp < 350f -> 40f
            sdp < 390f -> 42f
            else -> 43f
        }
    }
}
