package com.belvofen.pzocore.repos

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.belvofen.pzoresources.items.ItemsDecoder
import com.belvofen.pzoresources.items.Template
import org.json.JSONArray

object ItemsRepo {

    private val templates = HashMap<String, Template>()
    private val icons = HashMap<String, Texture>()

    /**
     * items/items.json is an array of item objects in the form ItemsDecoder reads. A later item
     * with the same code replaces the earlier one.
     */
    fun init() {
        val items = JSONArray(Gdx.files.internal("items/items.json").readString("UTF-8"))
        for (i in 0 ..< items.length()) {
            val template = ItemsDecoder.load(items.getJSONObject(i).toString())
            templates[template.typeItem] = template
        }
    }

    /**
     * Throws NoSuchElementException for a code that is not in the catalogue.
     */
    fun getByCode(code: String): Template =
        templates[code] ?: throw NoSuchElementException("Unknown item code: $code")

    /**
     * A new Image on each call, over the icon items/<code>.png; the texture is loaded once. A
     * missing icon throws.
     */
    fun getImage(code: String): Image =
        Image(icons.getOrPut(code) { Texture(Gdx.files.internal("items/$code.png")) })

    fun allItemCodesSorted(): List<String> = templates.keys.sorted()
}
