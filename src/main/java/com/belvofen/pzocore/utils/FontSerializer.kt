package com.belvofen.pzocore.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g2d.TextureAtlas
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.scenes.scene2d.ui.Skin

object FontSerializer {

    private const val FONT_FILE = "fonts/DejaVuSans.ttf"
    private const val FONT_SIZE = 20

    /** Latin-1 (with « » · × and NBSP), Cyrillic and the other symbols the UI texts use. */
    private const val CHARACTERS = FreeTypeFontGenerator.DEFAULT_CHARS +
        "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя" +
        "—•…→−▶★✓№"

    /**
     * Builds the skin at path: the font generated from FONT_FILE is registered as
     * "default-font", the atlas of the same name beside the JSON is used if it exists, then the
     * JSON styles are loaded.
     */
    fun getSkin(path: String): Skin {
        val generator = FreeTypeFontGenerator(Gdx.files.internal(FONT_FILE))
        val font = generator.generateFont(FreeTypeFontGenerator.FreeTypeFontParameter().apply {
            size = FONT_SIZE
            characters = CHARACTERS
        })
        generator.dispose()

        val json = Gdx.files.internal(path)
        val atlas = json.sibling(json.nameWithoutExtension() + ".atlas")
        val skin = if (atlas.exists()) Skin(TextureAtlas(atlas)) else Skin()
        skin.add("default-font", font)
        skin.load(json)
        return skin
    }
}
