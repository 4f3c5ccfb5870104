package com.belvofen.pzocore.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

/**
 * Strings kept across runs in the libGDX preferences "pzo". They are opened on first use, so a
 * LocalSave can be built before the application starts.
 */
class LocalSave {
    private val prefs: Preferences by lazy { Gdx.app.getPreferences("pzo") }

    fun save(key: String, value: String) {
        prefs.putString(key, value)
        prefs.flush()
    }

    fun loadstring(key: String, default: String): String = prefs.getString(key, default)
}
