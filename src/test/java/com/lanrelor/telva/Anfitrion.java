package com.lanrelor.telva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelor.telva.database.DBHelper;
import com.lanrelor.telva.database.GestorApps;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.MenuObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import servidor.ServidorRevista;

/**
 * Does the host's part under Robolectric, for the tests and the start example: starts the
 * servers' stand-in, runs the IntentServices that the app starts, opens the activities that it
 * starts and waits for its background work.
 */
public class Anfitrion {

	/** The service that the host holds back, as on a slow network, and the intents it holds. */
	private static Class<?> retenido;
	private static final List<Intent> retenidos = new ArrayList<>();

	/** Starts the servers' stand-in once and clears the failures and records of an earlier test. */
	public static ServidorRevista arrancarServidor() {
		ServidorRevista servidor = ServidorRevista.arrancar();
		servidor.restablecer();
		return servidor;
	}

	/**
	 * Drops the singletons that outlive a test in the JVM (the local broadcasts with the earlier
	 * tests' activities, the database of the earlier test), so that the app builds them anew on
	 * this test's Application.
	 */
	public static void reiniciar() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(GestorDB.class, "instance", null);
		ReflectionHelpers.setStaticField(GestorApps.class, "instance", null);
		ReflectionHelpers.setStaticField(DBHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(DBHelper.class, "open", null);
	}

	/**
	 * Starts the app as a user does: the launcher, then the home that it opens. A service class
	 * given is held, started but not run and reported running, until soltar().
	 */
	public static MainActivity arrancarApp(Class<?>... retener) throws Exception {
		reiniciar();
		retenido = retener.length > 0 ? retener[0] : null;
		retenidos.clear();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		esperar(() -> splash.isFinishing(), 60000);
		MainActivity main = abrirSiguiente(MainActivity.class);
		esperar(500);
		return main;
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

	/** Runs the main looper's clock on by that time, with what it has posted for then. */
	public static void pasar(long milisegundos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milisegundos));
	}

	public static void ejecutarServicios() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (retenido != null && retenido.getName().equals(intent.getComponent().getClassName())) {
				retenidos.add(intent);
				ActivityManager.RunningServiceInfo servicio = new ActivityManager.RunningServiceInfo();
				servicio.service = intent.getComponent();
				shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
						.setServices(Collections.singletonList(servicio));
				continue;
			}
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

	/**
	 * The screen turns as the held services end: their notices reach the activity that goes. Returns
	 * the activity rebuilt from its saved state.
	 */
	@SuppressWarnings("unchecked")
	public static MainActivity girarAlSoltar(MainActivity main) {
		ActivityController<MainActivity> giro = (ActivityController<MainActivity>) ReflectionHelpers.getField(shadowOf(main), "controller");
		Bundle estado = new Bundle();
		giro.pause().stop().saveInstanceState(estado);
		soltar();
		giro.destroy();
		return Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(estado).get();
	}

	/** Runs the held services, which then stop. */
	public static void soltar() {
		retenido = null;
		for (Intent intent : retenidos) {
			RuntimeEnvironment.getApplication().startService(intent);
		}
		retenidos.clear();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
				.setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		ejecutarServicios();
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

	/** Opens the side menu and clicks the item with that title. */
	public static void pulsarMenu(MainActivity main, String titulo) throws Exception {
		main.findViewById(R.id.action_menu).performClick();
		esperar(300);
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getCount(); i++) {
			if (titulo.equals(((MenuObject) menu.getItemAtPosition(i)).getTitulo())) {
				// the user scrolls the menu down to the item
				menu.setSelection(i);
				esperar(300);
				menu.getChildAt(i - menu.getFirstVisiblePosition()).findViewById(R.id.menu_list_item_text).performClick();
				esperar(300);
				return;
			}
		}
		throw new AssertionError("no hay " + titulo + " en el menú");
	}

	/** Opens the options panel and clicks the cell with that id. */
	public static void pulsarOpcion(MainActivity main, int celda) {
		main.findViewById(R.id.action_options).performClick();
		main.findViewById(celda).performClick();
	}

	/** The fragment on the content frame. */
	public static Fragment actual(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Waits until the content frame shows a fragment of that class with its view. */
	public static void esperarFragment(MainActivity main, Class<?> clase) throws Exception {
		esperar(() -> clase.isInstance(actual(main)) && actual(main).getView() != null, 20000);
	}

	public static String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	public static String texto(Activity actividad, int id) {
		return texto(actividad.getWindow().getDecorView(), id);
	}

	/** The title on a tile of the home. */
	public static String tesela(MainActivity main, int id) {
		return texto(main.findViewById(id), R.id.grid_item_text);
	}

	/** The message of the dialog on screen, or null. */
	public static String mensajeDialogo() {
		Dialog dialogo = ShadowDialog.getLatestDialog();
		TextView mensaje = dialogo == null || !dialogo.isShowing() ? null : (TextView) dialogo.findViewById(R.id.dialog_message);
		return mensaje == null ? null : mensaje.getText().toString();
	}

	public static void esperarDialogo(String mensaje) throws Exception {
		esperar(() -> mensaje.equals(mensajeDialogo()), 30000);
	}

	/** Clicks the accept button of the dialog on screen and runs what it starts. */
	public static void aceptarDialogo() {
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_aceptar).performClick();
		ejecutarServicios();
	}

	/** The device loses its connection. */
	public static void desconectar() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** How many requests the servers' stand-in received for URLs that end so. */
	public static int peticiones(String fin) {
		int n = 0;
		for (String peticion : ServidorRevista.arrancar().peticiones()) {
			n += peticion.endsWith(fin) ? 1 : 0;
		}
		return n;
	}

	/** The home shows the stand-in's home feed: four carousel items, six sections, three blogs, a video. */
	public static void comprobarHome(MainActivity main) {
		Assert.assertEquals(4, ((ViewPager) main.findViewById(R.id.home_gallery)).getAdapter().getCount());
		Assert.assertEquals("Rutina de primavera para una piel luminosa", tesela(main, R.id.home_image_belleza));
		Assert.assertEquals("Así fue el desfile de primavera en Madrid", tesela(main, R.id.home_image_moda));
		Assert.assertEquals("Los mejores vestidos de la alfombra roja", tesela(main, R.id.home_image_celebrities));
		Assert.assertEquals("Vestidos de novia de la temporada 2014", tesela(main, R.id.home_image_novias));
		Assert.assertEquals("Ideas de decoración nórdica para tu salón", tesela(main, R.id.home_image_estilo_vida));
		Assert.assertEquals("Crema de calabaza con jengibre", tesela(main, R.id.home_image_cocina));
		Assert.assertEquals("Rayas marineras para la primavera", tesela(main, R.id.home_image_blog_1));
		Assert.assertEquals("Torrijas como las de siempre", tesela(main, R.id.home_image_blog_2));
		Assert.assertEquals("Mi rutina de noche en cinco pasos", tesela(main, R.id.home_image_blog_3));
	}
}
