package com.belvofen.pzocore

/** Жизненный цикл приложения: [AppContext] зовёт его на GL-потоке. */
interface AppListener {
    fun onCreate()
    fun onDispose()
}
