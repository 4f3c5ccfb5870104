/*
 * Shows the connection-waiting screen and drives the handshake with the server. show() resets the
 * connection and squad state, registers a handshake callback and starts tryConnect(). On success
 * the callback loads the dynamic objects, then the static objects, and then switches to the menu
 * screen. On an outdated client it shows the download button instead. render() pumps incoming data
 * each frame and, after 35 seconds with no progress, swaps the waiting text for a hint.
 */
package com.belvofen.pzocore.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.VersionBadge
import com.belvofen.pzocore.utils.MobileUi

class ConnectScreen(var game:GameState) : Screen {

    private val stage : Stage
    internal lateinit var labelConnect : Label
    private lateinit var background : Image
    /**
     * Loaded once when the screen is built and released only in dispose().
     */
    private val backgroundTexture = Texture("menu/menufon.png")
    internal lateinit var backButton : TextButton
    private val versionBadge : com.badlogic.gdx.scenes.scene2d.Group
    internal lateinit var downloadButton : TextButton

    /** Момент начала подключения — по нему показывается подсказка при долгом ожидании ответа сервера. */
    private var connectStartedAtMs: Long = 0L
    /**
     * This also stops the timeout check in render(), so the success path sets it to keep the hint
     * from overwriting the loading text.
     */
    internal var longWaitHintShown: Boolean = false

    init{

        labelConnect = Label("Ожидание подключения к серверу", game.skin)
        labelConnect.color= Color.WHITE
        labelConnect.setAlignment(Align.top)
        // Centres the label on x = 600 using the width of the initial text.
        labelConnect.setPosition(600-labelConnect.width/2,350f)

        background = Image(backgroundTexture)

        backButton= TextButton("выход", game.skin)
        backButton.addListener(object: ClickListener(){
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                Gdx.app.exit()

                super.clicked(event, x, y)
            }
        })

        backButton.setPosition(535f, 260f)
        backButton.setSize(150f,45f)
        backButton.setVisible(true)
        versionBadge = VersionBadge.create(game.skin)
        // Pins the badge to the top-right of the 1280x720 virtual area with 22/18 margins; a
        // 100-wide badge sits at x = 1158.
        versionBadge.setPosition(
            1280f - versionBadge.width - 22f,
            720f - versionBadge.height - 18f
        )

        downloadButton= TextButton("Скачать", game.skin)
        downloadButton.addListener(object: ClickListener(){
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                Gdx.net.openURI("https://downloads.example")
                super.clicked(event, x, y)
            }
        })

        downloadButton.setPosition(535f, 315f)
        downloadButton.setSize(150f,45f)
        downloadButton.setVisible(false)

        // Actors are drawn in the order they are added, so the background goes first and the badge
        // ends up on top.
        stage = Stage(MobileUi.createUiViewport(1280f, 720f))

        stage.addActor(background)
        stage.addActor(labelConnect)
        stage.addActor(downloadButton)
        stage.addActor(backButton)
        stage.addActor(versionBadge)

        Gdx.input.inputProcessor = stage
    }

    override fun show() {
        // Each call to show() starts a fresh 35-second window for the hint.
        connectStartedAtMs = System.currentTimeMillis()
        longWaitHintShown = false
        Gdx.input.inputProcessor = stage
        // State is reset before the callback is registered and tryConnect() runs, so a new attempt
        // never sees stale squad or invite data.
        game.connection.resetConnectionState()
        game.resetSquadAndInviteState()
        downloadButton.setVisible(false)
        backButton.setVisible(true)
        labelConnect.setText("Ожидание подключения к серверу")

        game.connection.setOnConnect { handshake ->
            if (handshake is com.belvofen.pzocore.connection.ConnectHandshakeResult.Success) {
                game.contextCall {
                    longWaitHintShown = true
                    backButton.setVisible(false)
                    downloadButton.setVisible(false)
                    labelConnect.setText("Загрузка игровых ресурсов...")
                }
                game.connection.startPingPong()
                // Loading is chained: the static objects load only after the dynamic ones finish,
                // and the menu opens only after both.
                game.loadDynamicObjects("maps/island/objects_serv") {
                    game.loadStaticObjects("maps/island/objects") {
                        game.contextCall {
                            labelConnect.setText("Готово")
                            game.screenManager.setMenuScreen()
                        }
                    }
                }

                // Returning here skips the version checks below.
                return@setOnConnect
            }
            val legacyBad = handshake is com.belvofen.pzocore.connection.ConnectHandshakeResult.BadVersionLegacy
            val needsUpdate = handshake is com.belvofen.pzocore.connection.ConnectHandshakeResult.NeedsUpdate
            // Any other handshake result changes nothing on screen, so the waiting text and the
            // timeout hint stay as they are.
            if (legacyBad || needsUpdate) {
                game.connection.resetConnectionState()
                game.contextCall {
                    labelConnect.setText("Версия клиента устарела, скачайте новый")
                    downloadButton.setVisible(true)
                }
            }
        }

        game.connection.tryConnect()
    }

    override fun render(delta: Float) {
        game.connection.pumpIncoming(200)

        if (!longWaitHintShown) {
            val text = labelConnect.text.toString()
            // The check applies only while the label still holds the waiting text, so the
            // outdated-version message is never replaced. For example, with a start at 1000 ms the
            // hint fires at 36001 ms.
            if (text.contains("Ожидание подключения") && System.currentTimeMillis() - connectStartedAtMs > 35_000L) {
                longWaitHintShown = true
                labelConnect.setText("Нет ответа сервера. Проверьте интернет, VPN и что клиент не заблокирован. Повтор подключения…")
            }
        }
        stage.act(delta)
        stage.draw()
    }

    override fun resize(width: Int, height: Int) {
        // Passing true re-centres the camera on the virtual area after every resize.
        stage.viewport.update(width, height, true)
    }

    override fun pause() {

    }

    override fun resume() {

    }

    override fun hide() {

    }

    override fun dispose() {
        stage.dispose()
        backgroundTexture.dispose()
    }
}
