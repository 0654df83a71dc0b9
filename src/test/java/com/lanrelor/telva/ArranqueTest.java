package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.utils.FileUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorRevista;

/** Issue 8: the start from the splash to the home, online, from stored data and with nothing stored. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	private static final int DIA = 24 * 3600 * 1000;

	private ServidorRevista servidor;

	@Before
	public void preparar() {
		servidor = ServidorRevista.arrancar();
		servidor.restablecer();
	}

	@Test
	public void conConexionLlegaALaHomeYGuardaLaPortada() throws Exception {
		MainActivity main = arrancarHasta(null);
		Anfitrion.esperar(() -> main.findViewById(R.id.splash_home).getVisibility() == View.GONE, 20000);
		comprobarHome(main);
		assertEquals("El making of de nuestra portada de marzo", titulo(main, R.id.home_image_video));
		assertTrue(new File(FileUtils.getMyDirectory(main), "portada.jpg").length() > 0);

		// la portada descargada sale en la splash del siguiente arranque
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView imagen = (ImageView) splash.findViewById(R.id.imageView1);
		assertEquals(800, ((BitmapDrawable) imagen.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void sinHomeOSinConexionArrancaConLoGuardado() throws Exception {
		arrancarHasta(null);
		servidor.fallar("/rss/c/portada_moviles.xml");
		comprobarHome(arrancarHasta(R.string.dialog_error_mostramos_database));

		desconectar();
		comprobarHome(arrancarHasta(R.string.dialog_no_conexion_info_guardada));
	}

	@Test
	public void sinConexionNiDatosCierraLaApp() throws Exception {
		desconectar();
		GestorDB.getInstance(RuntimeEnvironment.getApplication()).deleteHome();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		aceptar(R.string.dialog_compruebe_conexion_internet);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void laLimpiezaBorraLaCacheDeMasDeSieteDias() throws Exception {
		desconectar();
		File cache = new File(FileUtils.getMyDirectory(RuntimeEnvironment.getApplication()), "cache");
		cache.mkdirs();
		File vieja = new File(cache, "vieja");
		File reciente = new File(cache, "reciente");
		vieja.createNewFile();
		reciente.createNewFile();
		vieja.setLastModified(System.currentTimeMillis() - 8L * DIA);
		reciente.setLastModified(System.currentTimeMillis() - 6L * DIA);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Anfitrion.ejecutarServicios();
		assertFalse(vieja.exists());
		assertTrue(reciente.exists());
	}

	/** Starts the launcher; with a message, accepts the dialog that shows it; opens the home. */
	private MainActivity arrancarHasta(Integer mensaje) throws Exception {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		if (mensaje != null) {
			aceptar(mensaje);
		}
		Anfitrion.esperar(() -> splash.isFinishing(), 60000);
		MainActivity main = Anfitrion.abrirSiguiente(MainActivity.class);
		Anfitrion.esperar(500);
		return main;
	}

	private void aceptar(final int mensaje) throws Exception {
		final String texto = RuntimeEnvironment.getApplication().getString(mensaje);
		Anfitrion.esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texto.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString()), 30000);
		Dialog dialogo = ShadowDialog.getLatestDialog();
		dialogo.findViewById(R.id.dialog_button_aceptar).performClick();
		Anfitrion.ejecutarServicios();
	}

	private void desconectar() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** The home shows the stand-in's home feed: four carousel items, six sections, three blogs, a video. */
	private void comprobarHome(MainActivity main) {
		assertEquals(4, ((ViewPager) main.findViewById(R.id.home_gallery)).getAdapter().getCount());
		assertEquals("Rutina de primavera para una piel luminosa", titulo(main, R.id.home_image_belleza));
		assertEquals("Así fue el desfile de primavera en Madrid", titulo(main, R.id.home_image_moda));
		assertEquals("Los mejores vestidos de la alfombra roja", titulo(main, R.id.home_image_celebrities));
		assertEquals("Vestidos de novia de la temporada 2014", titulo(main, R.id.home_image_novias));
		assertEquals("Ideas de decoración nórdica para tu salón", titulo(main, R.id.home_image_estilo_vida));
		assertEquals("Crema de calabaza con jengibre", titulo(main, R.id.home_image_cocina));
		assertEquals("Rayas marineras para la primavera", titulo(main, R.id.home_image_blog_1));
		assertEquals("Torrijas como las de siempre", titulo(main, R.id.home_image_blog_2));
		assertEquals("Mi rutina de noche en cinco pasos", titulo(main, R.id.home_image_blog_3));
	}

	private String titulo(MainActivity main, int tile) {
		return ((TextView) main.findViewById(tile).findViewById(R.id.grid_item_text)).getText().toString();
	}
}
