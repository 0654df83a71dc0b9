package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelor.telva.fragment.ContentDetailFragment;
import com.lanrelor.telva.fragment.ContentFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorRevista;

/** Issue 5: the pull-to-refresh list of a news section, touched as a finger would. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private static final String FEED = "GET http://www.revista.example/rss/c/noticias.xml";

	private MainActivity main;

	private Fragment actual() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void tocar(View v, int accion, float x, float y, long inicio) {
		MotionEvent e = MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), accion, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private int peticionesFeed(ServidorRevista servidor) {
		return Collections.frequency(servidor.peticiones(), FEED);
	}

	@Test
	public void tirarRefrescaYLaFilaPulsadaAbreSuNoticia() throws Exception {
		// a fresh start: receivers left registered by the activities of earlier tests go away
		Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instancia.setAccessible(true);
		instancia.set(null, null);
		ServidorRevista servidor = ServidorRevista.arrancar();
		servidor.restablecer();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Anfitrion.esperar(() -> splash.isFinishing(), 60000);
		main = Anfitrion.abrirSiguiente(MainActivity.class);
		Anfitrion.esperar(500);

		main.findViewById(R.id.action_options).performClick();
		main.findViewById(R.id.cell_image_1).performClick();
		Anfitrion.esperar(() -> actual() instanceof ContentFragment && actual().getView() != null, 20000);
		ListView lista = (ListView) actual().getView().findViewById(R.id.content_list);
		Anfitrion.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 5, 20000);
		Anfitrion.esperar(500);
		int antes = peticionesFeed(servidor);

		// a pull from the top of the list down past the refresh row
		long inicio = SystemClock.uptimeMillis();
		tocar(lista, MotionEvent.ACTION_DOWN, 100, 50, inicio);
		for (int y = 50; y <= 650; y += 50) {
			tocar(lista, MotionEvent.ACTION_MOVE, 100, y, inicio);
		}
		tocar(lista, MotionEvent.ACTION_UP, 100, 650, inicio);
		Anfitrion.esperar(() -> peticionesFeed(servidor) > antes, 20000);
		Anfitrion.esperar(500);

		// the finger scrolls the list up to the row after the ad, and a tap there opens its article
		View fila = null;
		for (int vez = 0; fila == null && vez < 6; vez++) {
			inicio = SystemClock.uptimeMillis();
			tocar(lista, MotionEvent.ACTION_DOWN, 100, 300, inicio);
			for (int y = 300; y >= 100; y -= 50) {
				tocar(lista, MotionEvent.ACTION_MOVE, 100, y, inicio);
			}
			tocar(lista, MotionEvent.ACTION_UP, 100, 100, inicio);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			for (int i = 0; i < lista.getChildCount(); i++) {
				View f = lista.getChildAt(i);
				TextView t = (TextView) f.findViewById(R.id.content_list_item_summary);
				if (t != null && t.getText().toString().equals("Contesta a nuestra encuesta de lectoras")
						&& f.getTop() >= 0 && f.getBottom() <= lista.getHeight()) {
					fila = f;
				}
			}
		}
		float y = fila.getTop() + fila.getHeight() / 2f;
		inicio = SystemClock.uptimeMillis();
		tocar(lista, MotionEvent.ACTION_DOWN, 100, y, inicio);
		tocar(lista, MotionEvent.ACTION_UP, 100, y, inicio);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Anfitrion.esperar(() -> actual() instanceof ContentDetailFragment && actual().getView() != null, 5000);
		assertEquals("(4/4)", ((TextView) actual().getView().findViewById(R.id.content_detail_page_number)).getText().toString());
	}
}
