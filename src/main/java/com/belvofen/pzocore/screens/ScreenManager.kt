/*
 * Builds one instance of each main screen from the shared game state in init and switches the app
 * between them through the app context. init must run before any set call. Before it the fields
 * are null, and setScreen would receive null. Every switch prints its name. The 3D test screen is
 * the only one created anew on each call.
 */
package com.belvofen.pzocore.screens

import com.belvofen.pzocore.AppContext
import com.belvofen.pzocore.g3d.Test3dScreen
import com.belvofen.pzocore.game.GameState

class ScreenManager(
    private val appContext: AppContext,
    val gameState: GameState,
) {
    private var connectScreen: ConnectScreen? = null
    internal var menuScreen: MenuScreen? = null
    private var gameScreen: GameScreen? = null
    private var loadingScreen: LoadingScreen? = null

    fun init() {
        loadingScreen = LoadingScreen(gameState)
        connectScreen = ConnectScreen(gameState)
        menuScreen = MenuScreen(gameState)
        gameScreen = GameScreen(gameState)
        // The setting pzo.screen=test3d (or PZO_SCREEN) opens the 3D test screen instead.
        if ((System.getProperty("pzo.screen") ?: System.getenv("PZO_SCREEN")) == "test3d") setTest3dScreen() else setLoadingScreen()
    }

    fun setTest3dScreen() {
        println("setTest3dScreen")
        appContext.setScreen(Test3dScreen())
    }

    fun setLoadingScreen() {
        println("setLoadingScreen")
        appContext.setScreen(loadingScreen)
    }

    fun setConnectionScreen() {
        println("setConnectionScreen")
        appContext.setScreen(connectScreen)
    }

    fun setMenuScreen() {
        println("setMenuScreen")
        appContext.setScreen(menuScreen)
    }

    fun setGameScreen() {
        println("setGameScreen")
        appContext.setScreen(gameScreen)
    }
}
