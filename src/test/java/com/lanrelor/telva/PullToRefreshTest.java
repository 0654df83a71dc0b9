/*
 * Drives the news section's PullToRefreshListView with synthetic touch events. A long pull from
 * the top must cause a new request for the news feed, and a short flick must leave the refresh row
 * scrolled off. A row found by scrolling must, when tapped, open ContentDetailFragment at that
 * article's page. The refresh is judged by the server's request count for the feed, not by how the
 * list looks.
 */
package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelor.telva.fragment.ContentDetailFragment;
import com.lanrelor.telva.fragment.ContentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pull-to-refresh list of a news section, touched as a finger would. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	/**
	 * The full URL that Anfitrion.peticiones counts. A pull counts as a refresh only if this
	 * number grows.
	 */
	private static final String FEED = "http://www.revista.example/rss/c/noticias.xml";

	private MainActivity main;

	private Fragment actual() {
		return Anfitrion.actual(main);
	}

	/**
	 * Every event of one gesture is given the same down time, inicio, so the list reads DOWN, the
	 * MOVEs and UP as one gesture. Each event is recycled after dispatch, and pasar(20) runs
	 * before the next one.
	 */
	private void tocar(View v, int accion, float x, float y, long inicio) {
		MotionEvent e = MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), accion, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		Anfitrion.pasar(20);
	}

	@Test
	public void tirarRefrescaYLaFilaPulsadaAbreSuNoticia() throws Exception {
		Anfitrion.arrancarServidor();
		main = Anfitrion.arrancarApp();

		Anfitrion.pulsarOpcion(main, R.id.cell_image_1);
		Anfitrion.esperarFragment(main, ContentFragment.class);
		ListView lista = (ListView) actual().getView().findViewById(R.id.content_list);
		Anfitrion.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 5, 20000);
		Anfitrion.esperar(500);
		// Taken after the list has settled, so the refresh below is told apart from the first
		// load.
		int antes = Anfitrion.peticiones(FEED);

		// a pull from the top of the list down past the refresh row
		long inicio = SystemClock.uptimeMillis();
		tocar(lista, MotionEvent.ACTION_DOWN, 100, 50, inicio);
		// Moves in 50 px steps from y=50 to y=650, 600 px in all.
		for (int y = 50; y <= 650; y += 50) {
			tocar(lista, MotionEvent.ACTION_MOVE, 100, y, inicio);
		}
		tocar(lista, MotionEvent.ACTION_UP, 100, 650, inicio);
		Anfitrion.esperar(() -> Anfitrion.peticiones(FEED) > antes, 20000);
		Anfitrion.esperar(500);

		// a quick flick down at the top, short of a refresh, ends with the refresh row away
		inicio = SystemClock.uptimeMillis();
		tocar(lista, MotionEvent.ACTION_DOWN, 100, 50, inicio);
		// Only 70 px in 10 px steps. Afterwards position 0, the refresh row, must be off screen,
		// which makes the first visible position 1.
		for (int y = 60; y <= 120; y += 10) {
			tocar(lista, MotionEvent.ACTION_MOVE, 100, y, inicio);
		}
		tocar(lista, MotionEvent.ACTION_UP, 100, 120, inicio);
		Anfitrion.pasar(1000);
		assertEquals(1, lista.getFirstVisiblePosition());

		// the finger scrolls the list up to the row after the ad, and a tap there opens its article
		View fila = null;
		// Up to six upward swipes of 200 px each. A row counts only when its summary matches and
		// it lies wholly inside the list, so the tap below lands on it.
		for (int vez = 0; fila == null && vez < 6; vez++) {
			inicio = SystemClock.uptimeMillis();
			tocar(lista, MotionEvent.ACTION_DOWN, 100, 300, inicio);
			for (int y = 300; y >= 100; y -= 50) {
				tocar(lista, MotionEvent.ACTION_MOVE, 100, y, inicio);
			}
			tocar(lista, MotionEvent.ACTION_UP, 100, 100, inicio);
			Anfitrion.pasar(1000);
			for (int i = 0; i < lista.getChildCount(); i++) {
				View f = lista.getChildAt(i);
				TextView t = (TextView) f.findViewById(R.id.content_list_item_summary);
				if (t != null && t.getText().toString().equals("Contesta a nuestra encuesta de lectoras")
						&& f.getTop() >= 0 && f.getBottom() <= lista.getHeight()) {
					fila = f;
				}
			}
		}
		// The tap goes to the vertical middle of the row found.
		float y = fila.getTop() + fila.getHeight() / 2f;
		inicio = SystemClock.uptimeMillis();
		tocar(lista, MotionEvent.ACTION_DOWN, 100, y, inicio);
		tocar(lista, MotionEvent.ACTION_UP, 100, y, inicio);
		Anfitrion.pasar(1000);
		Anfitrion.esperarFragment(main, ContentDetailFragment.class);
		// (4/4) shows the tap opened the tapped row's article, the fourth page.
		assertEquals("(4/4)", Anfitrion.texto(actual().getView(), R.id.content_detail_page_number));
	}
}
