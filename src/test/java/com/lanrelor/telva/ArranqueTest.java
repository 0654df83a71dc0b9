package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import servidor.ServidorRevista;

/** The start from the splash to the home, online, from stored data and with nothing stored. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	/**
	 * Milliseconds in a day, 86,400,000; it is multiplied by longs such as 8L, giving 691,200,000,
	 * so ages are computed in long arithmetic.
	 */
	private static final int DIA = 24 * 3600 * 1000;

	private ServidorRevista servidor;

	@Before
	public void preparar() {
		// The server handle is kept so a test can make one path fail or hold its responses; the
		// reset always follows the start.
		servidor = Anfitrion.arrancarServidor();
		Anfitrion.reiniciar();
	}

	@Test
	public void conConexionLlegaALaHomeYGuardaLaPortada() throws Exception {
		MainActivity main = Anfitrion.arrancarApp();
		// The home counts as loaded once its splash_home view is gone; the 20000 limit gives the
		// loading behind it time to finish.
		Anfitrion.esperar(() -> main.findViewById(R.id.splash_home).getVisibility() == View.GONE, 20000);
		Anfitrion.comprobarHome(main);
		assertEquals("El making of de nuestra portada de marzo", Anfitrion.tesela(main, R.id.home_image_video));
		assertTrue(new File(FileUtils.getMyDirectory(main), "portada.jpg").length() > 0);

		// la portada descargada sale en la splash del siguiente arranque
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView imagen = (ImageView) splash.findViewById(R.id.imageView1);
		assertEquals(800, ((BitmapDrawable) imagen.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void losBannersQueCarganOtroAnuncioSiguenEnSuSitio() throws Exception {
		MainActivity main = Anfitrion.arrancarApp();
		int[] huecos = {R.id.llHomeBanner1, R.id.llHomeBanner2};
		for (int i = 0; i < huecos.length; i++) {
			// Index 0 reads the private field mPublisherAdView1 and its adListener and checks the
			// slot llHomeBanner1; index 1 does the same for the second pair.
			PublisherAdView banner = ReflectionHelpers.getField(Anfitrion.actual(main), "mPublisherAdView" + (i + 1));
			AdListener oyente = ReflectionHelpers.getField(banner, "adListener");
			// el banner carga un anuncio y, al refrescarse, otro
			oyente.onAdLoaded();
			oyente.onAdLoaded();
			// Two loads in a row must leave exactly one view in the slot, so a refresh does not
			// add the banner again.
			assertEquals(1, ((ViewGroup) main.findViewById(huecos[i])).getChildCount());
		}
	}

	@Test
	public void laHomeConDosBlogsOSinVideo() throws Exception {
		Intent completa = Anfitrion.arrancarApp().getIntent();
		for (String falta : new String[] {"blog3", "video"}) {
			// Each variant copies the intent of a normal launch, so removing one extra leaves the
			// full intent intact for later passes.
			Intent intent = new Intent(completa);
			intent.removeExtra(falta);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
			Anfitrion.esperar(() -> main.findViewById(R.id.splash_home).getVisibility() == View.GONE, 20000);
		}
		// sin conexión, con lo guardado
		Anfitrion.desconectar();
		Intent intent = new Intent(completa);
		intent.removeExtra("blog3");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals("Torrijas como las de siempre", Anfitrion.tesela(main, R.id.home_image_blog_2));
	}

	@Test
	public void sinHomeOSinConexionArrancaConLoGuardado() throws Exception {
		Anfitrion.arrancarApp();
		// The first launch leaves data stored; failing only the cover feed makes the next launch
		// fall back to it and say so.
		servidor.fallar("/rss/c/portada_moviles.xml");
		Anfitrion.comprobarHome(arrancarHasta(R.string.dialog_error_mostramos_database));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		Anfitrion.desconectar();
		MainActivity main = arrancarHasta(R.string.dialog_no_conexion_info_guardada);
		Anfitrion.comprobarHome(main);

		// al volver la conexión la app se recarga desde la splash
		shadowOf(cm).setActiveNetworkInfo(red);
		// The broadcast is sent by hand so the home notices the change; it must finish and start
		// the splash rather than reload in place.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Anfitrion.esperar(100);
		assertTrue(main.isFinishing());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sinConexionNiDatosCierraLaApp() throws Exception {
		Anfitrion.desconectar();
		// No launch has run yet in this test, so offline there is nothing stored; accepting the
		// dialog must finish the splash and start nothing.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		aceptar(R.string.dialog_compruebe_conexion_internet);
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void siElUsuarioCierraLaSplashNoSeAbreLaHome() throws Exception {
		// la carga no acaba antes de que el usuario cierre la splash
		servidor.retener();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().onBackPressed();
		// The splash goes through pause, stop and destroy while the server still holds the load,
		// so the load ends with no splash left.
		splash.pause().stop().destroy();
		servidor.soltar();
		// la carga sigue hasta el final, que lanza el servicio de las galerías
		Anfitrion.esperar(() -> Anfitrion.peticiones("/galerias_videos.xml") > 0, 60000);
		// The short pause after the gallery request gives a late start of the home time to appear
		// before asserting there is none.
		Anfitrion.esperar(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void laLimpiezaBorraLaCacheDeMasDeSieteDias() throws Exception {
		Anfitrion.desconectar();
		File cache = new File(FileUtils.getMyDirectory(RuntimeEnvironment.getApplication()), "cache");
		cache.mkdirs();
		File vieja = new File(cache, "vieja");
		File reciente = new File(cache, "reciente");
		vieja.createNewFile();
		reciente.createNewFile();
		// Eight and six days sit either side of the seven-day limit, so only the older file must
		// be removed.
		vieja.setLastModified(System.currentTimeMillis() - 8L * DIA);
		reciente.setLastModified(System.currentTimeMillis() - 6L * DIA);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Anfitrion.ejecutarServicios();
		assertFalse(vieja.exists());
		assertTrue(reciente.exists());
	}

	@Test
	public void laCacheDeImagenesCaducaALosSieteDias() throws Exception {
		// una imagen de la caché de disco de hace más de siete días ya no cuenta como guardada
		Anfitrion.desconectar();
		// The splash is launched first so the image loader instance is set up before its disc
		// cache is asked for file paths.
		Robolectric.buildActivity(SplashActivity.class).setup();
		String vieja = "http://estaticos.revista.example/img/vieja.jpg";
		String reciente = "http://estaticos.revista.example/img/reciente.jpg";
		for (String url : new String[] {vieja, reciente}) {
			File imagen = ImageLoader.getInstance().getDiscCache().get(url);
			imagen.getParentFile().mkdirs();
			imagen.createNewFile();
			imagen.setLastModified(System.currentTimeMillis() - (url.equals(vieja) ? 8L : 6L) * DIA);
		}
		assertFalse(BitmapUtils.isImageCached(vieja));
		assertTrue(BitmapUtils.isImageCached(reciente));
	}

	/** Starts the launcher, accepts the dialog that shows the message and opens the home. */
	private MainActivity arrancarHasta(int mensaje) throws Exception {
		// Called twice in one test, so each launch starts from a fresh reset; the home returned is
		// the activity the splash started.
		Anfitrion.reiniciar();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		aceptar(mensaje);
		Anfitrion.esperar(() -> splash.isFinishing(), 60000);
		MainActivity main = Anfitrion.abrirSiguiente(MainActivity.class);
		Anfitrion.esperar(500);
		return main;
	}

	private void aceptar(int mensaje) throws Exception {
		// The dialog is found by the text of the given string resource, so the message id decides
		// which dialog is accepted.
		Anfitrion.esperarDialogo(RuntimeEnvironment.getApplication().getString(mensaje));
		Anfitrion.aceptarDialogo();
	}
}
