/*
 * Runs the app against the test server and checks what the feed parsers produce. After start-up it
 * looks at the home publications and the channels in the launch intent. It then checks the header
 * and first row of the news section, and the fallback to stored data when the home and news feeds
 * are broken. The first three tests go through MainActivity. The last one calls MenuParser
 * directly, after swapping the menu feed for variant files.
 */
package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.lanrelor.telva.database.DBHelper;
import com.lanrelor.telva.fragment.ContentFragment;
import com.lanrelor.telva.modelo.MenuObject;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.parser.MenuParser;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorRevista;

/**
 * The feeds' parsers as the app uses them: the home feed and the channels at the start, a news
 * section from the menu, and what the user sees when the feeds come broken.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * These are paths on the test server, not full URLs. feedsRotos breaks two of them and then
	 * finds them in the request log by substring, and menusDelServidor answers MENU with other
	 * files.
	 */
	private static final String PORTADA = "/rss/c/portada_moviles.xml";
	private static final String NOTICIAS = "/rss/c/noticias.xml";
	private static final String MENU = "/mobile/app/menu_revista_v2.xml";

	/**
	 * Assigned before every test because feedsRotos and menusDelServidor change what the running
	 * server answers.
	 */
	private ServidorRevista servidor;

	@Before
	public void servidor() {
		servidor = Anfitrion.arrancarServidor();
	}

	/**
	 * Asserts first that the fragment on screen is a ContentFragment, so a navigation failure
	 * shows up here rather than as a missing view.
	 */
	private static TextView resumenCabecera(MainActivity main) {
		Fragment f = Anfitrion.actual(main);
		assertTrue(f instanceof ContentFragment);
		return (TextView) f.getView().findViewById(R.id.content_description_summary);
	}

	@Test
	public void portadaYCanales() throws Exception {
		MainActivity main = Anfitrion.arrancarApp();
		// LeerHomePublications: the section's title as mediaDescription, so the tile finds its section
		assertEquals("Cocina", ((Publication) main.getIntent().getParcelableExtra("cocina")).getMediaDescription());
		// LeerCanales
		assertEquals(4, main.getIntent().getIntExtra("total_canales", 0));
		assertEquals("Vídeos", ((Canal) main.getIntent().getParcelableExtra("canal3")).getNombre());
	}

	@Test
	public void seccionDeNoticias() throws Exception {
		MainActivity main = Anfitrion.arrancarApp();
		Anfitrion.pulsarMenu(main, "Noticias");
		TextView resumen = resumenCabecera(main);
		// The adapter is a static field of TelvaApplication, so it is checked for null before item
		// 0 is read below. The header text must also be non-empty, since both are asserted.
		Anfitrion.esperar(() -> TelvaApplication.listAdapter != null && resumen.getText().length() > 0, 10000);
		assertEquals("La revista cumple veinticinco años con sus lectoras", resumen.getText().toString());
		assertEquals("Estrenamos una sección dedicada a los viajes",
				((Publication) TelvaApplication.listAdapter.getItem(0)).getTitle());
	}

	@Test
	public void feedsRotos() throws Exception {
		MainActivity main = Anfitrion.arrancarApp();
		Anfitrion.pulsarMenu(main, "Noticias");
		// This first launch loads Noticias from a working feed, so the section is stored before
		// the feeds break.
		Anfitrion.esperar(() -> resumenCabecera(main).getText().length() > 0, 10000);

		// the home feed comes broken: the home shows what was stored
		servidor.romper(PORTADA);
		servidor.romper(NOTICIAS);
		// The request log must show the home feed was asked for, so the home that comes up is a
		// fallback after a failed fetch, not a skipped fetch.
		MainActivity otra = Anfitrion.arrancarApp();
		assertTrue(servidor.peticiones().toString().contains(PORTADA));
		Anfitrion.comprobarHome(otra);

		// a stale news section refreshes from a broken feed: the stored list stays
		DBHelper.getInstance(otra).open(otra).execSQL("UPDATE table_publication SET Hora_actualizacion = ?",
				new Object[] {System.currentTimeMillis() - 2 * 3600000L});
		// The update above moves every stored publication two hours back, so Noticias counts as
		// stale and is fetched again. The dialog shadow is reset so that only a dialog raised by
		// this refresh satisfies the wait.
		ShadowDialog.reset();
		Anfitrion.pulsarMenu(otra, "Noticias");
		Anfitrion.esperar(() -> ShadowDialog.getLatestDialog() != null, 10000);
		assertTrue(servidor.peticiones().toString().contains(NOTICIAS));
		// The error dialog, together with the unchanged header and first row, shows that the
		// broken feed did not overwrite the stored list.
		assertEquals(otra.getString(R.string.dialog_error_downloading_info), Anfitrion.mensajeDialogo());
		assertEquals("La revista cumple veinticinco años con sus lectoras", resumenCabecera(otra).getText().toString());
		assertEquals("Estrenamos una sección dedicada a los viajes",
				((Publication) TelvaApplication.listAdapter.getItem(0)).getTitle());
	}

	@Test
	public void menusDelServidor() throws Exception {
		// la primera subsección pegada a MenuSubItems: se leen la subsección y la sección siguiente
		servidor.variante(MENU, "/mobile/app/menu_pegado.xml");
		// Called without the UI, so the menu it returns comes from the variant set just before.
		List<MenuObject> menu = MenuParser.leerMenu();
		assertEquals(2, menu.size());
		assertEquals(1, menu.get(0).getSubmenus().size());
		assertEquals("Maquillaje", menu.get(0).getSubmenus().get(0).getTitulo());
		assertEquals(21, menu.get(0).getSubmenus().get(0).getSubcategoria());
		assertEquals("Cocina", menu.get(1).getTitulo());

		// un nombre con marcado que solo lee DOM: cada sección una vez, y una sin MenuSubItems queda sin subsecciones
		servidor.variante(MENU, "/mobile/app/menu_marcado.xml");
		menu = MenuParser.leerMenu();
		assertEquals(2, menu.size());
		assertEquals("Noticias", menu.get(0).getTitulo());
		// A section without MenuSubItems gets null here, not an empty list.
		assertNull(menu.get(0).getSubmenus());
		assertEquals("Estilo de Vida", menu.get(1).getTitulo());
	}
}
