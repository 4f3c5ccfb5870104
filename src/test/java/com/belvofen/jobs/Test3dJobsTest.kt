package com.belvofen.jobs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.belvofen.jobs.Client.app
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.pzocore.g3d.Test3dScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The 3D test screen, opened by the program's setting pzo.screen=test3d. */
class Test3dJobsTest {
    @Test
    fun theTestScreenShowsTheModel() {
        System.setProperty("pzo.screen", "test3d")
        Client.start()
        waitUntil("the 3D screen") { app.screen is Test3dScreen }
        val frame = gl { Gdx.graphics.frameId }
        waitUntil("frames drawn") { Gdx.graphics.frameId > frame + 10 }
        // What one frame draws: the middle of the window is no longer the black it is cleared to.
        val lit = gl {
            app.screen.render(0.016f)
            val w = Gdx.graphics.backBufferWidth
            val h = Gdx.graphics.backBufferHeight
            val px = ByteBuffer.allocateDirect(200 * 200 * 4).order(ByteOrder.nativeOrder())
            Gdx.gl.glReadPixels(w / 2 - 100, h / 2 - 100, 200, 200, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, px)
            (0 until 200 * 200).count { i -> (0..2).any { c -> px.get(i * 4 + c).toInt() and 0xff > 40 } }
        }
        assertTrue("lit pixels in the middle: $lit", lit > 1000)
    }
}
