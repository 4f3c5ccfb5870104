package com.belvofen.pzodesktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.belvofen.pzocore.AppContext;
import com.belvofen.pzocore.game.GameState;

public class DesktopLauncher {
	public static void main (String[] arg) {
		// Перехватываем завершение
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			System.out.println("🛑 Завершение приложения...");
			// Delays JVM exit by half a second and restores the interrupt flag if interrupted.
			try { Thread.sleep(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }

		}));

		// GameState and the application share this one context.
		AppContext appContext=new AppContext();
		appContext.setListener(new GameState(appContext));

		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();

		// Настройка цветового буфера: 8-битный RGBA + 16-битный буфер глубины
// ✅ Включить 4x MSAA антиалиасинг
		config.setBackBufferConfig(8, 8, 8, 8, 16, 0, 4);

		config.useVsync(true);  // Включить вертикальную синхронизацию

		config.setForegroundFPS(60);
		// Когда окно не в фокусе / скрыто — снижаем FPS
		config.setIdleFPS(30);

// ✅ Настройки окна
		config.setTitle("Project zone 2d online");
		config.setWindowedMode(1280, 720);
		config.setInitialVisible(true);
		config.setAutoIconify(true);
		config.setResizable(true);
		try {
			System.out.println("🚀 Запуск клиента...");
			// The constructor runs the render loop and returns only when the window closes, so
			// startup errors end the process with status 1.
			new Lwjgl3Application(appContext, config);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
