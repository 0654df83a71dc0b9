package com.lanrelor.telva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorRevista;

/**
 * Does the host's part under Robolectric, for the tests and the start example: starts the
 * servers' stand-in, runs the IntentServices that the app starts, opens the activities that it
 * starts and waits for its background work.
 */
public class Anfitrion {

	public static void arrancarServidor() {
		ServidorRevista.arrancar();
	}

	/** Idles the main looper and runs the started services until the condition holds. */
	public static void esperar(Callable<Boolean> condicion, long milisegundos) throws Exception {
		long fin = System.currentTimeMillis() + milisegundos;
		while (true) {
			ejecutarServicios();
			if (condicion.call()) {
				return;
			}
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("tiempo agotado esperando");
			}
			Thread.sleep(20);
		}
	}

	/** Lets the background work of the given time run, with the services it starts. */
	public static void esperar(long milisegundos) throws Exception {
		final long fin = System.currentTimeMillis() + milisegundos;
		esperar(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() > fin;
			}
		}, milisegundos + 1000);
	}

	public static void ejecutarServicios() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends IntentService> clase = Class.forName(intent.getComponent().getClassName())
						.asSubclass(IntentService.class);
				Robolectric.buildIntentService(clase, intent).create().handleIntent().destroy();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the next activity that the app started, with the intent it built. */
	public static <T extends Activity> T abrirSiguiente(Class<T> clase) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !clase.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("no se inició " + clase.getSimpleName() + ": " + intent);
		}
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** Saves what the activity shows as target/NAME.png. */
	public static void captura(Activity actividad, String nombre) throws IOException {
		View vista = actividad.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(bitmap));
		FileOutputStream salida = new FileOutputStream("target/" + nombre + ".png");
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
		} finally {
			salida.close();
		}
	}
}
