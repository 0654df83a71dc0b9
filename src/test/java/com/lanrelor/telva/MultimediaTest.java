/*
 * Opens the Multimedia screen as a user would, through the third cell of the options panel, under
 * Robolectric with the local server. Channel rows are found by their shown name. The tests check
 * the gallery pagers, galleries that arrive while the screen is open, the end-of-galleries
 * broadcast, a photo album with its pager and tap-to-hide caption, parsing of marked-up feeds, and
 * an album whose read finishes after the user has left it. abrirMultimedia sets lista, which fila
 * reads, so any test that uses fila must call abrirMultimedia first.
 */
package com.lanrelor.telva;

import static com.lanrelor.telva.Anfitrion.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelor.telva.adapter.MultimediaListAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.fragment.MultimediaFragment;
import com.lanrelor.telva.modelo.multimedia.Foto;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.modelo.multimedia.GaleriaFotos;
import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.telva.parser.multimedia.LeerFotos;
import com.lanrelor.telva.parser.multimedia.LeerGalerias;
import com.lanrelor.telva.services.ParseGalleriesIntentService;
import com.lanrelor.telva.services.ShowGalleryIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Multimedia from the options panel, as a user reaches it: the channels with their galleries, two
 * to a page, and a photo album opened from its gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class MultimediaTest {

	private MainActivity main;
	private ListView lista;

	/** From the start to the multimedia screen (options panel, third cell). */
	private void abrirMultimedia(Class<?>... retener) throws Exception {
		Anfitrion.arrancarServidor();
		// Classes passed as retener go to arrancarApp; the gallery test passes the parsing service
		// and later calls soltar, expecting the galleries to arrive only after that.
		main = Anfitrion.arrancarApp(retener);
		Anfitrion.pulsarOpcion(main, R.id.cell_image_3);
		// The assignment inside the condition keeps the latest lookup in lista; waiting for
		// children means rows have been laid out, which fila depends on.
		Anfitrion.esperar(() -> (lista = (ListView) main.findViewById(R.id.lista_canales)) != null
				&& lista.getVisibility() == View.VISIBLE && lista.getChildCount() > 0, 10000);
	}

	private View fila(String canal) {
		// Only the children laid out now are searched, so the caller has to scroll the row into
		// view first; otherwise an AssertionError names the missing channel.
		for (int i = 0; i < lista.getChildCount(); i++) {
			TextView nombre = (TextView) lista.getChildAt(i).findViewById(R.id.nombre_galeria);
			if (nombre != null && canal.equals(nombre.getText().toString())) {
				return lista.getChildAt(i);
			}
		}
		throw new AssertionError("sin canal " + canal);
	}

	@Test
	public void losCanalesConSusGaleriasDosPorPagina() throws Exception {
		abrirMultimedia();
		// 4 canales y un anuncio en la fila 2
		assertEquals(5, lista.getAdapter().getCount());
		// Expected page counts of each channel's gallery pager, in the same order as canales.
		int[] paginas = {2, 1, 1, 1};
		String[] canales = {"Moda", "Belleza", "Celebrities", "Vídeos"};
		for (int i = 0; i < canales.length; i++) {
			// List positions skip the ad at row 2: channels 0 and 1 sit at 0 and 1, channels 2 and
			// 3 at 3 and 4.
			lista.setSelection(i < 2 ? i : i + 1);
			Anfitrion.esperar(100);
			ViewPager pager = (ViewPager) fila(canales[i]).findViewById(R.id.pager_galerias);
			// The channel name is the failure message, so a wrong count says which channel broke.
			assertEquals(canales[i], paginas[i], pager.getAdapter().getCount());
		}
		lista.setSelection(0);
		Anfitrion.esperar(100);
		View moda = fila("Moda");
		ViewPager pager = (ViewPager) moda.findViewById(R.id.pager_galerias);
		// The right arrow moves Moda's pager to its last page, index 1, where the right arrow
		// hides and the left one shows.
		moda.findViewById(R.id.multimedia_pager_arrow_right).performClick();
		Anfitrion.esperar(500);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, moda.findViewById(R.id.multimedia_pager_arrow_right).getVisibility());
		assertEquals(View.VISIBLE, moda.findViewById(R.id.multimedia_pager_arrow_left).getVisibility());

		// sin conexión: el aviso y el mensaje de la pantalla
		Anfitrion.desconectar();
		// The screen is left and opened again while offline, so both the warning dialog and the
		// no-connection text appear.
		main.onBackPressed();
		Anfitrion.esperar(300);
		Anfitrion.pulsarOpcion(main, R.id.cell_image_3);
		Anfitrion.esperar(300);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TextView mensaje = (TextView) main.findViewById(R.id.no_connection_text);
		assertEquals(View.VISIBLE, mensaje.getVisibility());
		assertEquals(main.getString(R.string.no_connection_text), mensaje.getText().toString());

		// una pantalla sin lista de canales guarda su estado
		MultimediaFragment sinCanales = new MultimediaFragment();
		// Added with no container, this fragment has no channel list, yet saving its state must
		// still return a non-null result.
		main.getSupportFragmentManager().beginTransaction().add(sinCanales, null).commit();
		Anfitrion.esperar(100);
		assertTrue(main.getSupportFragmentManager().saveFragmentInstanceState(sinCanales) != null);
	}

	@Test
	public void galeriasQueLleganConLaPantallaAbierta() throws Exception {
		abrirMultimedia(ParseGalleriesIntentService.class);
		// While the parsing service is held, the Moda row shows its parsing indicator instead of a
		// pager.
		assertEquals(View.VISIBLE, fila("Moda").findViewById(R.id.layout_parsing_gallery).getVisibility());
		// bajada hasta el anuncio y el tercer canal cuando llegan sus galerías
		lista.setSelection(2);
		Anfitrion.esperar(100);
		// After the release, the wait gives the arriving galleries time to reach the rows,
		// including the ones scrolled past.
		Anfitrion.soltar();
		Anfitrion.esperar(600);
		String[] canales = {"Moda", "Belleza", "Celebrities", "Vídeos"};
		for (int i = 0; i < canales.length; i++) {
			// The same index-to-position mapping as above, skipping the ad row.
			lista.setSelection(i < 2 ? i : i + 1);
			Anfitrion.esperar(100);
			View fila = fila(canales[i]);
			assertEquals(canales[i], View.VISIBLE, fila.findViewById(R.id.layout_view_pager).getVisibility());
			assertTrue(((ViewPager) fila.findViewById(R.id.pager_galerias)).getAdapter().getCount() > 0);
		}
	}

	@Test
	public void finDelEnvioDeGalerias() throws Exception {
		// la marca de fin lleva el prefijo de acción de la app, como las demás
		Anfitrion.reiniciar();
		Context app = RuntimeEnvironment.getApplication();
		// A one-element array lets the anonymous receiver set the flag the test reads afterwards.
		final boolean[] fin = {false};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fin[0] = true;
			}
		}, new IntentFilter("com.lanrelor.telva.GALERIAS_ENVIADAS7"));
		app.startService(new Intent(app, ShowGalleryIntentService.class).putExtra("hora", 7L));
		// The started service is run through Anfitrion before the flag is checked.
		Anfitrion.ejecutarServicios();
		assertTrue(fin[0]);
	}

	@Test
	public void unAlbumDeFotosConSuPaginador() throws Exception {
		abrirMultimedia();
		List<Galeria> galerias = ((MultimediaListAdapter) lista.getAdapter()).getGaleriasCanal().get("Moda");
		// Moda's first gallery can be a video; g then picks the second one, which is the photo
		// gallery on the first pager page.
		int g = galerias.get(0) instanceof GaleriaFotos ? 0 : 1;
		ViewPager pager = (ViewPager) fila("Moda").findViewById(R.id.pager_galerias);
		pager.getChildAt(0).findViewById(g == 0 ? R.id.imagen_galeria1 : R.id.imagen_galeria2).performClick();
		Anfitrion.esperar(() -> main.findViewById(R.id.table_galeria) != null
				&& main.findViewById(R.id.table_galeria).getVisibility() == View.VISIBLE, 10000);
		assertEquals(galerias.get(g).getTitulo(), texto(main, R.id.nombre_galeria));

		// la rejilla, tres por fila; la segunda foto abre el álbum en la 2/5
		ViewGroup tabla = (ViewGroup) main.findViewById(R.id.table_galeria);
		// The second row of the table must hold three thumbnails; its middle one opens the album
		// at 2/5.
		ViewGroup filaFotos = (ViewGroup) tabla.getChildAt(1);
		assertEquals(3, filaFotos.getChildCount());
		filaFotos.getChildAt(1).findViewById(R.id.multimedia_gallery_thumbnail).performClick();
		// abrirSiguiente returns the activity started by the thumbnail click.
		FotoDetailActivity foto = Anfitrion.abrirSiguiente(FotoDetailActivity.class);
		assertEquals("2/5", texto(foto, R.id.numero_foto));
		// The second photo has no signature, so its signature block is hidden; the third photo has
		// one and shows it.
		assertEquals(View.GONE, foto.findViewById(R.id.layout_firma_foto).getVisibility());

		((ViewPager) foto.findViewById(R.id.foto_gallery_list)).setCurrentItem(2);
		Anfitrion.esperar(500);
		assertEquals("3/5", texto(foto, R.id.numero_foto));
		assertTrue(texto(foto, R.id.titulo_foto).endsWith("foto 3"));
		assertTrue(texto(foto, R.id.texto_foto).startsWith("Imagen 3 de la galería"));
		assertEquals("Foto: Estudio Revista", texto(foto, R.id.firma_foto));
		assertEquals(View.VISIBLE, foto.findViewById(R.id.layout_firma_foto).getVisibility());

		// un toque oculta el pie y otro lo muestra
		ViewPager fotos = (ViewPager) foto.findViewById(R.id.foto_gallery_list);
		// The wait holds until the page at the current scroll offset has its image, so the tap
		// lands on a loaded photo.
		Anfitrion.esperar(() -> {
			for (int i = 0; i < fotos.getChildCount(); i++) {
				View pagina = fotos.getChildAt(i);
				if (pagina.getLeft() == fotos.getScrollX()) {
					return ((ImageView) pagina.findViewById(R.id.foto_image)).getDrawable() != null;
				}
			}
			return false;
		}, 10000);
		tocar(fotos);
		assertEquals(View.GONE, foto.findViewById(R.id.layout_numero_foto).getVisibility());
		assertEquals(View.GONE, foto.findViewById(R.id.layout_texto_foto).getVisibility());
		tocar(fotos);
		assertEquals(View.VISIBLE, foto.findViewById(R.id.layout_numero_foto).getVisibility());
		assertEquals(View.VISIBLE, foto.findViewById(R.id.layout_texto_foto).getVisibility());
	}

	@Test
	public void galeriaYAlbumQueSoloLeeDom() throws Exception {
		// un título con marcado que solo lee DOM: cada una una vez, y las etiquetas que faltan quedan vacías
		Anfitrion.arrancarServidor();
		// This feed has a title containing markup, and it omits some tags.
		List<Galeria> galerias = LeerGalerias.parseGalerias("http://www.revista.example/consolamultimedia/galerias_marcado.xml", "Moda");
		assertEquals(2, galerias.size());
		// A missing tag gives an empty string, not null.
		assertEquals("", galerias.get(0).getAutor());
		assertEquals("Vídeo: el backstage", galerias.get(1).getTitulo());
		assertEquals("http://estaticos.revista.example/video/galeria_9902.mp4", ((GaleriaVideo) galerias.get(1)).getUrlVideo());

		List<Foto> fotos = LeerFotos.parseFotos(((GaleriaFotos) galerias.get(0)).getXml());
		assertEquals(2, fotos.size());
		assertEquals("", fotos.get(0).getFirmaFoto());
		assertEquals("Foto del backstage", fotos.get(1).getTitulo());
	}

	@Test
	public void albumQueSeDejaMientrasSeLee() throws Exception {
		abrirMultimedia();
		List<Galeria> galerias = ((MultimediaListAdapter) lista.getAdapter()).getGaleriasCanal().get("Moda");
		int g = galerias.get(0) instanceof GaleriaFotos ? 0 : 1;
		String xml = ((GaleriaFotos) galerias.get(g)).getXml();
		// un álbum sin fotos guardadas, cuya lectura se retiene hasta que el usuario ha vuelto atrás
		GestorDB.getInstance(main).deleteFotos(xml);
		List<Runnable> lecturas = new ArrayList<>();
		// AsyncTasks are queued in lecturas instead of running, so the album's read stays pending
		// until the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(lecturas::add);
		ViewPager pager = (ViewPager) fila("Moda").findViewById(R.id.pager_galerias);
		pager.getChildAt(0).findViewById(g == 0 ? R.id.imagen_galeria1 : R.id.imagen_galeria2).performClick();
		Anfitrion.esperar(() -> main.findViewById(R.id.loading_gallery) != null
				&& main.findViewById(R.id.loading_gallery).getVisibility() == View.VISIBLE, 10000);
		// The album is left while its read is still pending; the queued reads run only after that.
		main.onBackPressed();
		Anfitrion.pasar(1000);
		Anfitrion.esperar(100);
		// The indexed loop reads the size again on each pass, so tasks queued while earlier ones
		// run are run too.
		for (int i = 0; i < lecturas.size(); i++) {
			lecturas.get(i).run();
		}
		Anfitrion.esperar(300);
		// The five photos must be stored even though their screen was already gone when the read
		// finished.
		assertEquals(5, GestorDB.getInstance(main).getFotos(xml).size());
	}

	private static void tocar(View vista) {
		// A down and an up at the same point, 50 ms apart, make a tap; advancing time afterwards
		// lets any delayed toggle of the caption run.
		long t = SystemClock.uptimeMillis();
		float x = vista.getWidth() / 2f, y = vista.getHeight() / 2f;
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Anfitrion.pasar(1000);
	}
}
