package com.belvofen.pzocore.utils

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.TextField

/**
 * Помощь вводу текста на мобилке (Android/iOS): пока фокус клавиатуры в [TextField],
 * запрашиваем отрисовку кадра.
 */
object MobileTextInputFix {

    fun isMobileOs(): Boolean =
        Gdx.app.type == Application.ApplicationType.Android || Gdx.app.type == Application.ApplicationType.iOS

    /**
     * Вызвать ПОСЛЕ [Stage.act]. На мобилке, если фокус клавиатуры в [TextField], вызывает `requestRendering()`.
     */
    fun afterStageAct(stage: Stage) {
        // On non-mobile platforms, no extra frames are requested.
        if (!isMobileOs()) return
        if (stage.keyboardFocus is TextField) {
            // Asks for another frame even when continuous rendering is off, so the focused field
            // keeps redrawing while typing.
            Gdx.graphics.requestRendering()
        }
    }
}
