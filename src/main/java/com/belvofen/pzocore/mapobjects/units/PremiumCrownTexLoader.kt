package com.belvofen.pzocore.mapobjects.units

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture

/** Loads the premium crown texture, falling back to the premium buff icon; null if neither can be loaded. */
private val PremiumCrownTexLoader: () -> Texture? = {
    when {
        // Existence is checked first. A file that exists but fails to load gives null and does not
        // fall back to buffpremium.png.
        Gdx.files.internal("buffs/buffpremiumnick.png").exists() ->
            try {
                Texture("buffs/buffpremiumnick.png")
            } catch (e: Exception) {
                null
            }
        Gdx.files.internal("buffs/buffpremium.png").exists() ->
            try {
                Texture("buffs/buffpremium.png")
            } catch (e: Exception) {
                null
            }
        else -> null
    }
}
