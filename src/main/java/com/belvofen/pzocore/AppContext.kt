/*
 * Runs the libGDX game: each frame first drains contextCalls on the GL thread, then clears the
 * screen to opaque black and renders the current screen. Create and dispose are forwarded to the
 * optional listener.
 */
package com.belvofen.pzocore

import com.badlogic.gdx.Game
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Приложение libGDX. [contextCalls] пополняется с любого потока и выполняется на GL-потоке
 * в начале каждого кадра.
 */
class AppContext : Game() {
    val contextCalls = ConcurrentLinkedQueue<() -> Unit>()
    var listener: AppListener? = null

    override fun create() {
        listener?.onCreate()
    }

    override fun render() {
        while (true) {
            val call = contextCalls.poll() ?: break
            // A failing call is printed and skipped, so the rest of the queue and the frame still
            // run.
            try {
                call()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
        super.render()
    }

    override fun dispose() {
        super.dispose()
        listener?.onDispose()
    }
}
