package com.belvofen.pzocore.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound

/**
 * All client audio. Each name is the file sounds/<name>.wav, loaded on first use. Short effects
 * are Sounds; loops, music and the guitar tunes are Musics, so they can be stopped.
 */
object Sounds {

    private const val FADE_SEC = 2f

    private val sounds = HashMap<String, Sound>()
    private val musics = HashMap<String, Music>()

    /** True while the radiation ticking plays. */
    var isplayrad = false
        private set

    private var nightMode = false
    // Seconds left of the menu-to-game crossfade; 0 when none runs.
    private var fadeLeft = 0f

    val guitar1: Music? get() = music("guitar1")
    val guitar2: Music? get() = music("guitar2")
    val guitar3: Music? get() = music("guitar3")
    val guitar4: Music? get() = music("guitar4")

    @Synchronized
    private fun sound(name: String): Sound =
        sounds.getOrPut(name) { Gdx.audio.newSound(Gdx.files.internal("sounds/$name.wav")) }

    @Synchronized
    private fun music(name: String): Music =
        musics.getOrPut(name) { Gdx.audio.newMusic(Gdx.files.internal("sounds/$name.wav")) }

    private fun play(name: String, volume: Float = 1f) {
        sound(name).play(volume)
    }

    /** Starts a loop, or only sets its volume if it already plays. */
    private fun loop(name: String, volume: Float = 1f) {
        val music = music(name)
        music.isLooping = true
        music.volume = volume
        if (!music.isPlaying) music.play()
    }

    private fun stop(name: String) {
        musics[name]?.stop()
    }

    private fun ambient() = if (nightMode) "ambient_night" else "ambient_day"

    fun playClick() = play("click")
    fun playTake() = play("take")
    fun playPdaNotification(volume: Float) = play("pda_notification", volume)
    fun playQuestStart() = play("quest_start")
    fun playQuestEnd() = play("quest_end")
    fun playOpenInventory() = play("inventory_open")
    fun playCloseInventory() = play("inventory_close")

    /** type is the mob kind: "kaban", "dog" or "zombi". */
    fun playMobSpawn(type: String) = play("mob_$type")
    fun playShot(typeItem: String?, volume: Float) = play("shot", volume)
    fun playReload(typeItem: String?, volume: Float) = play("reload", volume)
    fun playDeath(volume: Float) = play("death", volume)

    fun playElectra() = play("electra")
    fun playImpulse1(volume: Float) = play("impulse1", volume)
    fun playImpulse2(volume: Float) = play("impulse2", volume)
    fun playRecVibros(volume: Float = 1f) = play("rec_vibros", volume)
    fun playAnoFire(volume: Float) = loop("ano_fire", volume)
    fun stopAnoFire() = stop("ano_fire")
    fun playAnoLuzha(volume: Float) = loop("ano_luzha", volume)
    fun stopAnoLuzha() = stop("ano_luzha")

    fun playWalking(run: Boolean) = loop(if (run) "run" else "walk")
    fun stopWalking() {
        stop("walk")
        stop("run")
    }

    fun playRadiomiter(volume: Float) {
        loop("radiomiter", volume)
        isplayrad = true
    }

    fun stopRadiomiter() {
        stop("radiomiter")
        isplayrad = false
    }

    fun playRain() = loop("rain")
    fun stopRain() = stop("rain")

    fun startMenuMusic() {
        fadeLeft = 0f
        stop(ambient())
        loop("menu_music")
    }

    /** Fades the menu music out and the game ambient in over FADE_SEC, driven by update. */
    fun fadeMenuToGameAmbient() {
        fadeLeft = FADE_SEC
        loop(ambient(), 0f)
    }

    /** Starts the game ambient at full volume unless the crossfade is bringing it in. */
    fun startGameAmbient(night: Boolean) {
        setNightMode(night)
        if (fadeLeft > 0f) return
        stop("menu_music")
        loop(ambient())
    }

    /** Switches the game ambient between day and night, keeping its volume. */
    fun setNightMode(night: Boolean) {
        if (night == nightMode) return
        val playing = musics[ambient()]?.takeIf { it.isPlaying }
        stop(ambient())
        nightMode = night
        if (playing != null) loop(ambient(), playing.volume)
    }

    fun update(delta: Float) {
        if (fadeLeft <= 0f) return
        fadeLeft = (fadeLeft - delta).coerceAtLeast(0f)
        musics["menu_music"]?.volume = fadeLeft / FADE_SEC
        music(ambient()).volume = 1f - fadeLeft / FADE_SEC
        if (fadeLeft == 0f) stop("menu_music")
    }
}
