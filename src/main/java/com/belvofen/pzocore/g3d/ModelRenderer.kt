/*
 * Renders one animated, spinning model off screen into a 200 by 200 frame buffer and returns the
 * result as a texture region that can be drawn elsewhere. The constructor loads the binary g3db
 * model, normalizes its size, makes its materials alpha-blended, starts a looping walk animation
 * and sets up the lighting. Each call to render advances the animation, rotates the instance and
 * redraws it into the buffer. All GL objects are created in the constructor, so it has to run
 * where the GL context is current.
 */
package com.belvofen.pzocore.g3d

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader
import com.badlogic.gdx.graphics.g3d.utils.AnimationController
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.math.collision.BoundingBox
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.UBJsonReader

class ModelRenderer : Disposable {
    private val modelBatch: ModelBatch = ModelBatch()
    private val cam: PerspectiveCamera
    private val environment: Environment

    private val loader: G3dModelLoader
    private val model: Model
    private val instance: ModelInstance
    private val controller: AnimationController


    private val frameBuffer: FrameBuffer

    init {
        // The 200 by 200 viewport matches the frame buffer size, so the aspect ratio is 1 and the
        // model is not stretched.
        cam = PerspectiveCamera(67f, 200f, 200f).apply {
            position.set(10f, 15f, 0f)
            lookAt(0f, 0f, 0f)
            near = 0.1f
            far = 3000f
            update()
        }

        loader = G3dModelLoader(UBJsonReader())
        model = loader.loadModel(Gdx.files.internal("obj/model.g3db"))
        instance = ModelInstance(model).apply {
            val bounds = calculateBoundingBox(BoundingBox())
            val modelSize = bounds.getDimensions(Vector3())

            // Выбираем наибольшую сторону как базовый размер
            val maxDimension = maxOf(modelSize.x, modelSize.y, modelSize.z)

            // Нормализуем размер модели
            if (maxDimension > 10f) {
                // A large model is shrunk so its longest side becomes 10 units; for example, a 40
                // unit model gets a scale of 0.25.
                val scale = 10f / maxDimension
                transform.setToScaling(scale, scale, scale)
            } else if (maxDimension < 0.1f) {
                // A tiny model is scaled up so its longest side becomes 5 units; for example, a
                // 0.05 side gives a scale of 100, while sizes from 0.1 to 10 keep a scale of 1.
                val scale = 5 / maxDimension
                transform.setToScaling(scale, scale, scale)
            }

            // Настраиваем прозрачность
            for (mat in materials) {
                // Alpha blending lets translucent parts mix with the transparent clear color
                // instead of writing opaque pixels.
                mat.set(BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA))
            }
        }

        // The true flag adds a depth attachment, which the depth clear and depth testing in render
        // rely on.
        frameBuffer = FrameBuffer(
            Pixmap.Format.RGBA8888,
            200,
            200,
            true
        )

        controller = AnimationController(instance).apply {
            // A loop count of -1 repeats the walk clip endlessly, and the clip name must match an
            // animation in the loaded file.
            setAnimation("Human Armature|Walk", -1, object : AnimationController.AnimationListener {
                override fun onEnd(animation: AnimationController.AnimationDesc?) {
                }

                override fun onLoop(animation: AnimationController.AnimationDesc?) {
                    println("end")
                }
            })
        }
        environment = Environment().apply {
            set(ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1f))
            add(DirectionalLight().set(0.8f, 0.8f, 0.8f, -1f, -0.8f, -0.2f))
        }
    }


    fun render(delta: Float): TextureRegion {
        // Binding the buffer first makes the clear and the draw below land in the buffer rather
        // than on screen.
        frameBuffer.begin()
        controller.update(delta)
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f) // Прозрачный фон
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
        // The rotation is applied on top of the stored transform, so the scaling is kept and the
        // angle accumulates at 120 degrees per second.
        instance.transform.rotate(Vector3.Y, delta * 120f) // Вращение

        // Рисуем на FBO
        modelBatch.begin(cam)
        modelBatch.render(instance, environment)
        modelBatch.end()

        frameBuffer.end()

        val previewTexture =
            TextureRegion(frameBuffer.colorBufferTexture)
        // The buffer's texture is stored bottom-up, so the region is flipped vertically to appear
        // upright; a new region is made on every call, but all of them share the one texture.
        previewTexture.flip(false, true)

        return previewTexture
    }

    override fun dispose() {
        // Any region returned by render can no longer be used once the buffer is disposed.
        frameBuffer.dispose()
        model.dispose()
        modelBatch.dispose()
    }


}
