/*
 * Shows a test scene in which a green box and a loaded, animated model spin while the user moves
 * the camera with pointer input. The constructor builds both models, normalizes the loaded model's
 * size, starts its looping walk animation, sets up the lighting and installs a camera input
 * controller. Each render call updates the controller and the animation, rotates both instances
 * and draws them directly to the screen.
 */
package com.belvofen.pzocore.g3d

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader
import com.badlogic.gdx.graphics.g3d.utils.AnimationController
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.math.collision.BoundingBox
import com.badlogic.gdx.utils.UBJsonReader

class Test3dScreen() : Screen {
    private val modelBatch: ModelBatch = ModelBatch()
    private val cam: PerspectiveCamera
    private var modelBuilder: ModelBuilder
    private val instanceCube: ModelInstance
    private val environment: Environment
    /**
     * Once it is the active input processor, this controller rotates, pans and zooms cam from
     * pointer and key input.
     */
    private val camController: CameraInputController

    private val loader: G3dModelLoader
    private val model: Model
    private val instance: ModelInstance
    private val controller: AnimationController
    private val modelCube: Model

    init {
        cam = PerspectiveCamera(67f, 800f, 480f).apply {
            position.set(10f, 10f, 10f)
            lookAt(0f, 0f, 0f)
            near = 0.1f
            far = 3000f
            update()
        }
        modelBuilder = ModelBuilder()
        // A 5 unit cube with position and normal data; the normals are what allow the directional
        // light to shade it.
        modelCube = modelBuilder.createBox(
            5f, 5f, 5f,
            Material(ColorAttribute.createDiffuse(Color.GREEN)),
            VertexAttributes.Usage.Position.toLong() or VertexAttributes.Usage.Normal.toLong()
        )
        instanceCube = ModelInstance(modelCube)

        loader = G3dModelLoader(UBJsonReader())
        model = loader.loadModel(Gdx.files.internal("obj/model.g3db"))
        instance = ModelInstance(model).apply {
            val bounds = calculateBoundingBox(BoundingBox())
            val modelSize = bounds.getDimensions(Vector3())

            // Выбираем наибольшую сторону как базовый размер
            val maxDimension = maxOf(modelSize.x, modelSize.y, modelSize.z)

            // Нормализуем размер модели
            if (maxDimension > 10f) {
                // Same size normalization as in ModelRenderer: a longest side over 10 is scaled
                // down to 10, and one under 0.1 is scaled up to 5.
                val scale = 10f / maxDimension
                transform.setToScaling(scale, scale, scale)
            } else if (maxDimension < 0.1f) {
                val scale = 5 / maxDimension
                transform.setToScaling(scale, scale, scale)
            }

            // Настраиваем прозрачность
            for (mat in materials) {
                mat.set(BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA))
            }
        }

        controller = AnimationController(instance).apply {
            // The walk clip loops forever because of the -1 count, and onLoop prints each time it
            // restarts.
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
        camController = CameraInputController(cam)
        // The controller takes over global input as soon as the screen is constructed rather than
        // in show, replacing whatever processor was set before.
        Gdx.input.inputProcessor = camController
    }

    override fun show() {

    }

    override fun render(delta: Float) {
        // Updating the controller every frame applies key-held camera movement before the camera
        // is used for drawing.
        camController.update()
        controller.update(delta)
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
        // Both instances turn about the Y axis at 120 degrees per second, which is 2 degrees in a
        // 1/60 second frame.
        instanceCube.transform.rotate(Vector3.Y, delta * 120f) // Вращение
        instance.transform.rotate(Vector3.Y, delta * 120f) // Вращение

        // Both instances are drawn in one batch with the same camera and light, and the depth
        // buffer cleared above resolves any overlap.
        modelBatch.begin(cam)
        modelBatch.render(instanceCube, environment)
        modelBatch.render(instance, environment)
        modelBatch.end()

    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun resize(width: Int, height: Int) {
    }

    override fun hide() {
    }

    override fun dispose() {
        // Instances and the environment own no GL resources, so disposing the batch and the two
        // models releases everything the screen holds.
        modelBatch.dispose()
        model.dispose()
        modelCube.dispose()
    }
}
