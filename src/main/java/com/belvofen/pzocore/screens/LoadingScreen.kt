/*
 * Shows a fixed background and a loading label while GameState preloads resources, then switches
 * to the connection screen. The stage takes input from construction onward. show() starts the
 * preload only once, and render keeps pumping incoming packets while drawing the stage.
 */
package com.belvofen.pzocore.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.utils.MobileUi

class LoadingScreen(internal val game: GameState) : Screen {
    private val backgroundTexture = Texture("menu/menufon.png")
    private val background = Image(backgroundTexture)
    private val label = Label("Загрузка ресурсов...", game.skin).apply {
        setColor(Color.WHITE)
        // Centres the label at x 600 in the 1280 by 720 UI space.
        setPosition(600 - width / 2, 350f)
    }
    private val stage = Stage(MobileUi.createUiViewport(1280f, 720f)).apply {
        addActor(background)
        addActor(label)
    }
    private var started = false

    init {
        // Input goes to the stage as soon as the screen is built, before show() is called.
        Gdx.input.setInputProcessor(stage)
    }

    override fun show() {
        // The guard means repeated show() calls start only one preload.
        if (started) return
        started = true

        game.preloadResources {
            // Once preloading completes, the screen switch is handed to contextCall instead of
            // being run directly in the callback.
            game.contextCall {
                game.screenManager.setConnectionScreen()
            }
        }
    }

    override fun render(delta: Float) {
        // Обрабатываем входящие пакеты и на экране загрузки.
        game.connection.pumpIncoming(50)

        stage.act(delta)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        // true recentres the UI camera on the resized viewport.
        stage.viewport.update(width, height, true)
    }

    override fun pause() {}

    override fun resume() {}

    override fun hide() {}
    override fun dispose() {
        stage.dispose()
        backgroundTexture.dispose()
    }
}
