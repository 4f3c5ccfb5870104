/*
 * Returns the boolean from libGDX's openURI, or Unit after printing any error, so callers never
 * get an exception.
 */
package com.belvofen.pzocore.screens

import com.badlogic.gdx.Gdx

internal object OpenUriAction : (String) -> Any {
    override fun invoke(url: String): Any {
        return try {
            Gdx.net.openURI(url)
        } catch (t: Throwable) {
            t.printStackTrace()
            Unit
        }
    }
}
