package com.belvofen.pzocore.game

import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import kotlin.random.Random

/**
 * Состояние погоды: дождь и ночное затемнение.
 */
class WeatherState {
    
    /** Флаг активности дождя */
    var isRaining: Boolean = false
        private set
    
    /** Текущая интенсивность дождя (0.0 - 1.0) */
    private var rainIntensity: Float = 0f
    /** Целевая интенсивность дождя */
    private var targetRainIntensity: Float = 0f
    
    /** Текущий уровень затемнения (0.0 - 1.0) */
    var nightAlpha: Float = 0f
        internal set
    
    /** Целевой уровень затемнения */
    private var targetNightAlpha: Float = 0f
    
    /** Скорость перехода затемнения (0.2 = 5 секунд) */
    private val nightAlphaTransitionSpeed = 0.2f
    
    /** Флаг, что первое значение затемнения было установлено */
    private var isFirstNightAlphaSet: Boolean = false
    
    /** Настройки дождя */
    private val maxRainDrops = 300
    private val minRainDrops = 10
    private val rainFadeSpeed = 3.0f
    
    // Ресурсы для дождя
    private var rainTexture: Texture? = null
    
    /** Флаг загрузки текстур */
    private var texturesLoaded = false
    
    /**
     * Начать дождь
     */
    fun startRain() {
        isRaining = true
        targetRainIntensity = 1.0f
        // Rain starting from zero begins at 10/300 ≈ 0.033 intensity, so at least 10 drops show at
        // once.
        if (rainIntensity == 0f) {
            rainIntensity = minRainDrops.toFloat() / maxRainDrops
        }
    }
    
    /**
     * Остановить дождь
     */
    fun stopRain() {
        // isRaining stays true here; updateRainIntensity clears it once the fade reaches zero.
        targetRainIntensity = 0f
    }
    
    /**
     * Установить целевой уровень затемнения
     * @param alpha целевой уровень (0.0 - 1.0)
     */
    fun setNightAlpha(alpha: Float) {
        val newAlpha = alpha.coerceIn(0f, 1f)
        
        // Если это первое значение, устанавливаем его сразу без плавного перехода
        if (!isFirstNightAlphaSet) {
            targetNightAlpha = newAlpha
            // The first value applies at once, so a session that starts at night does not fade in
            // from full light.
            currentNightAlpha = newAlpha
            nightAlpha = newAlpha
            isFirstNightAlphaSet = true
        } else {
            // Для последующих обновлений устанавливаем целевой уровень для плавного перехода
            targetNightAlpha = newAlpha
        }
    }
    
    /** Текущий уровень затемнения для плавного перехода */
    private var currentNightAlpha: Float = 0f
    
    /**
     * Обновить состояние погоды
     */
    fun update(deltaTime: Float) {
        updateRainIntensity(deltaTime)
        updateNightAlpha(deltaTime)
    }
    
    /**
     * Рендерить дождь
     */
    fun renderRain(batch: Batch, camera: OrthographicCamera) {
        if (!isRaining || rainIntensity <= 0f) return
        
        // Гарантируем наличие текстуры дождя
        loadTexturesIfNeeded()
        val texture = rainTexture ?: return
        
        // For example, intensity 0.5 gives 150 drops.
        val dropsCount = (rainIntensity * maxRainDrops).toInt()
        if (dropsCount <= 0) return
        
        renderRainDrops(batch, camera, texture, dropsCount)
    }
    
    /**
     * Обновить интенсивность дождя
     */
    private fun updateRainIntensity(deltaTime: Float) {
        // Плавный переход интенсивности
        val intensityDiff = targetRainIntensity - rainIntensity
        // Within 0.01 of the target the value snaps to it, which ends the fade.
        if (kotlin.math.abs(intensityDiff) < 0.01f) {
            rainIntensity = targetRainIntensity
        } else {
            val fadeDirection = if (intensityDiff > 0) 1f else -1f
            // The step is 3/300 = 0.01 per second, so a full fade between 0 and 1 takes about 100
            // seconds.
            rainIntensity += fadeDirection * rainFadeSpeed * deltaTime / maxRainDrops
            rainIntensity = rainIntensity.coerceIn(0f, 1f)
        }
        
        // Если дождь полностью остановился, сбрасываем флаг
        if (rainIntensity <= 0f && targetRainIntensity <= 0f) {
            isRaining = false
            rainIntensity = 0f
        }
    }
    
    /**
     * Обновить уровень затемнения с плавным переходом
     */
    private fun updateNightAlpha(deltaTime: Float) {
        // Если первое значение еще не установлено, ничего не делаем
        if (!isFirstNightAlphaSet) {
            return
        }
        
        val alphaDiff = targetNightAlpha - currentNightAlpha
        
        if (kotlin.math.abs(alphaDiff) < 0.01f) {
            // Если разница очень маленькая, переходим к целевому значению
            if (currentNightAlpha != targetNightAlpha) {
                currentNightAlpha = targetNightAlpha
                nightAlpha = currentNightAlpha
            }
        } else {
            // Плавный переход
            val direction = if (alphaDiff > 0) 1f else -1f
            val oldAlpha = currentNightAlpha
            // At 0.2 per second, a change from 0 to 1 takes 5 seconds.
            currentNightAlpha += direction * nightAlphaTransitionSpeed * deltaTime
            currentNightAlpha = currentNightAlpha.coerceIn(0f, 1f)
            
        }
        
        // Обновляем nightAlpha для отрисовки
        nightAlpha = currentNightAlpha
    }
    
    /**
     * Загружает текстуры, если они еще не загружены
     */
    private fun loadTexturesIfNeeded() {
        if (!texturesLoaded) {
            // Created on the first rain frame, from the render thread, because libGDX needs a GL
            // context to create a texture.
            rainTexture = Texture("rain.png")
            texturesLoaded = true
        }
    }
    
    /**
     * Рендерить капли дождя
     */
    private fun renderRainDrops(batch: Batch, camera: OrthographicCamera, texture: Texture, dropsCount: Int) {
        val cameraX = camera.position.x
        val cameraY = camera.position.y
        val viewportWidth = camera.viewportWidth
        val viewportHeight = camera.viewportHeight
        
        // Диапазон спавна капель вокруг камеры
        val spawnRangeX = viewportWidth / 2f
        val spawnRangeY = viewportHeight / 2f
        
        // Левый нижний угол видимой области камеры
        val leftBottomX = cameraX - spawnRangeX
        val leftBottomY = cameraY - spawnRangeY
        
        for (i in 0 until dropsCount) {
            // Генерируем случайную позицию в пределах видимой области
            val x = leftBottomX + Random.nextFloat() * viewportWidth
            val y = leftBottomY + Random.nextFloat() * viewportHeight
            
            // x and y are the lower-left corner, so drops near the right or top edge may reach
            // past the viewport.
            batch.draw(texture, x, y)
        }
    }
    
    /**
     * Освобождает текстуры
     */
    fun dispose() {
        rainTexture?.dispose()
        rainTexture = null
        // Resetting the flag lets the next renderRain call create the texture again.
        texturesLoaded = false
    }
}
