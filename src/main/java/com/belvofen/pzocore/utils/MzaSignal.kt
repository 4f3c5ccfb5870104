package com.belvofen.pzocore.utils

/** Сигнал с МЗА: радиус подбора [PICKUP_RADIUS_PX]; стрелка HUD — до [ARROW_HINT_RADIUS_PX]. */
object MzaSignal {
    /**
     * Both values are in pixels; the 65 px pickup radius lies inside the 200 px arrow range.
     */
    const val PICKUP_RADIUS_PX = 65f
    const val ARROW_HINT_RADIUS_PX = 200f
}
