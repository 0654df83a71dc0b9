/*
 * Runs one launch from the splash to the home with the side menu opened, capturing each screen to
 * be checked by eye; nothing is asserted, and the home is taken only after the splash has finished
 * and started it.
 */
package com.lanrelor.telva;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README: mvn test -Dtest=Arranque): starts the servers' stand-in, launches the
 * app's launcher, does the host's part and saves a screenshot of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Anfitrion.arrancarServidor();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Anfitrion.captura(splash, "splash");
		Anfitrion.esperar(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return splash.isFinishing();
			}
		}, 60000);
		MainActivity main = Anfitrion.abrirSiguiente(MainActivity.class);
		// Fixed pauses before each capture give the screen time to draw what it has loaded.
		Anfitrion.esperar(3000);
		Anfitrion.captura(main, "home");
		main.findViewById(R.id.action_menu).performClick();
		Anfitrion.esperar(1000);
		Anfitrion.captura(main, "menu");
	}
}
