package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelor.telva.database.DBHelper;
import com.lanrelor.telva.database.DBTables;
import com.lanrelor.telva.fragment.AppsDestacadasFragment;
import com.lanrelor.telva.fragment.WebViewFragment;
import com.lanrelor.telva.modelo.MenuObject;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorRevista;

/**
 * Featured apps (menu tipo 7) and web links (menu tipo 6), opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsDestacadasTest {

	private static final String JSON = "/mobile/app/apps_destacadas.json";

	private ServidorRevista servidor;
	private MainActivity main;

	@Before
	public void arrancar() throws Exception {
		servidor = Anfitrion.arrancarServidor();
		main = Anfitrion.arrancarApp();
	}

	private Fragment actual() {
		return Anfitrion.actual(main);
	}

	private ListView lista() {
		return (ListView) actual().getView().findViewById(R.id.lvApps);
	}

	private static int peticionesJson() {
		return Anfitrion.peticiones(JSON);
	}

	@Test
	public void listaSusDosToquesYRecarga() throws Exception {
		Anfitrion.pulsarMenu(main, "Apps destacadas");
		assertTrue(actual() instanceof AppsDestacadasFragment);
		Anfitrion.esperar(() -> lista().getChildCount() == 3, 10000);
		View fila = lista().getChildAt(1);
		assertEquals("Armario inteligente", Anfitrion.texto(fila, R.id.tvNombre));
		assertEquals("Estilo de vida", Anfitrion.texto(fila, R.id.tvCategoria));
		assertEquals("1,99 €", Anfitrion.texto(fila, R.id.tvPrecio));
		Anfitrion.esperar(() -> servidor.peticiones().toString().contains("/img/app_armario.jpg"), 5000);
		View descripcion = fila.findViewById(R.id.tvDescripcion);
		assertEquals(View.GONE, descripcion.getVisibility());

		// first tap: the description unfolds; second tap: the store
		fila.performClick();
		Anfitrion.pasar(500);
		assertEquals(View.VISIBLE, descripcion.getVisibility());
		assertTrue(descripcion.getHeight() > 0);
		assertEquals("Fotografía tus prendas y crea conjuntos para cada día de la semana.",
				Anfitrion.texto(fila, R.id.tvDescripcion));
		assertTrue(shadowOf(main).getNextStartedActivity() == null);
		fila.performClick();
		Intent tienda = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=example.armario", tienda.getDataString());

		// pulling down reloads
		int antes = peticionesJson();
		SwipeRefreshLayout refresco = (SwipeRefreshLayout) actual().getView().findViewById(R.id.refreshLayout);
		arrastrar(refresco, 1200);
		Anfitrion.esperar(() -> peticionesJson() == antes + 1 && !refresco.isRefreshing(), 10000);
		assertEquals(3, lista().getAdapter().getCount());

		// a stale stored list shows at once while it refreshes, and stays when the refresh fails
		DBHelper.getInstance(main).open(main).execSQL("UPDATE " + DBTables.TApps.TABLE_NAME + " SET "
				+ DBTables.TApps.HORA + " = ?", new Object[] {System.currentTimeMillis() - 2 * 3600000L});
		servidor.fallar(JSON);
		Anfitrion.pulsarMenu(main, "Portada");
		int previas = peticionesJson();
		Anfitrion.pulsarMenu(main, "Apps destacadas");
		SwipeRefreshLayout otro = (SwipeRefreshLayout) actual().getView().findViewById(R.id.refreshLayout);
		Anfitrion.esperar(() -> peticionesJson() == previas + 1 && !otro.isRefreshing(), 10000);
		assertEquals(3, lista().getAdapter().getCount());
		assertEquals(View.VISIBLE, lista().getVisibility());

		// rows recycled while one is open
		Anfitrion.esperar(() -> lista().getChildCount() == 3, 10000);
		ListView lista = lista();
		View primera = lista.getChildAt(0);
		View segunda = lista.getChildAt(1);
		View tercera = lista.getChildAt(2);
		Anfitrion.esperar(() -> primera.findViewById(R.id.tvDescripcion).getVisibility() == View.GONE, 5000);
		primera.performClick();
		Anfitrion.pasar(500);
		// scrolling, the first app's view shows the third app, and the first app comes back in another view
		lista.getAdapter().getView(2, primera, lista);
		lista.getAdapter().getView(0, tercera, lista);
		assertEquals(View.VISIBLE, tercera.findViewById(R.id.tvDescripcion).getVisibility());
		segunda.performClick();
		Anfitrion.pasar(500);
		assertEquals(View.VISIBLE, segunda.findViewById(R.id.tvDescripcion).getVisibility());
		assertEquals(View.GONE, tercera.findViewById(R.id.tvDescripcion).getVisibility());
		assertEquals(View.GONE, primera.findViewById(R.id.tvDescripcion).getVisibility());
		// the open app's view goes to another app: the next tap folds nothing in that view
		lista.getAdapter().getView(2, segunda, lista);
		tercera.performClick();
		assertEquals(View.GONE, segunda.findViewById(R.id.tvDescripcion).getVisibility());
		Anfitrion.pasar(500);
		assertEquals(View.VISIBLE, tercera.findViewById(R.id.tvDescripcion).getVisibility());
	}

	/** A finger pulls the view down by the given pixels. */
	private static void arrastrar(View vista, int px) throws Exception {
		long t = SystemClock.uptimeMillis();
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= px; y += 50) {
			vista.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t + px, MotionEvent.ACTION_UP, 100, px, 0));
		Anfitrion.pasar(1000);
		// Robolectric runs the spinner's animation but, drawing no frames, does not tell the view
		// that it ended, as the framework does; the view then calls the refresh listener.
		ViewGroup grupo = (ViewGroup) vista;
		for (int i = 0; i < grupo.getChildCount(); i++) {
			if (grupo.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
				Method fin = View.class.getDeclaredMethod("onAnimationEnd");
				fin.setAccessible(true);
				fin.invoke(grupo.getChildAt(i));
			}
		}
	}

	@Test
	public void descargaFallidaSinNadaGuardado() throws Exception {
		servidor.fallar(JSON);
		Anfitrion.pulsarMenu(main, "Apps destacadas");
		TextView error = (TextView) actual().getView().findViewById(R.id.tvErrorApps);
		Anfitrion.esperar(() -> error.isShown(), 10000);
		assertEquals(main.getString(R.string.error_apps), error.getText().toString());
		assertFalse(actual().getView().findViewById(R.id.appsLoading).isShown());
	}

	@Test
	public void enlaceTipo6() throws Exception {
		Anfitrion.pulsarMenu(main, "Suscripción");
		assertTrue(actual() instanceof WebViewFragment);
		WebView web = (WebView) actual().getView().findViewById(R.id.webview);
		assertEquals("http://www.revista.example/movil/suscripcion.html", shadowOf(web).getLastLoadedUrl());

		// a store link opens outside
		main.onClickMenuItem(new MenuObject(0, 6, "Tienda", "", "https://play.google.com/store/apps/details?id=example.revista",
				null));
		Intent tienda = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=example.revista", tienda.getDataString());
		assertTrue(actual() instanceof WebViewFragment);
	}
}
