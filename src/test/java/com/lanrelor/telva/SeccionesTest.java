/*
 * Walks the app's main screens from a fresh start against the test server. It covers the side menu
 * into a section list and the detail pager with its links, comments, swipes, font size and share.
 * It also covers home tiles, favourites added and removed, empty and stale sections, reloads
 * across a rotation, and the dialogs of a slow or absent network. A server and MainActivity are
 * set up before each test. The private helpers wrap lookups of the current fragment and the pager,
 * so each test reads as a sequence of user steps.
 */
package com.lanrelor.telva;

import static com.lanrelor.telva.Anfitrion.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelor.telva.adapter.PublicationPagerAdapter;
import com.lanrelor.telva.database.DBHelper;
import com.lanrelor.telva.fragment.ContentDetailFragment;
import com.lanrelor.telva.fragment.ContentFragment;
import com.lanrelor.telva.fragment.FavDetailFragment;
import com.lanrelor.telva.fragment.FavFragment;
import com.lanrelor.telva.fragment.GalleryDetailFragment;
import com.lanrelor.telva.fragment.HomeFragment;
import com.lanrelor.telva.fragment.WebViewFragment;
import com.lanrelor.telva.modelo.Favorito;
import com.lanrelor.telva.services.GetPublicationsIntentService;
import com.lanrelor.telva.services.RefreshContentIntentService;
import com.lanrelor.telva.view.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** From the app's start: side menu, a news section and its detail, favourites, offline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeccionesTest {

	/**
	 * DESFILE is the section's header article and GABARDINAS the first row after it. Both serve as
	 * page titles and as the text of links in article bodies.
	 */
	private static final String DESFILE = "Así fue el desfile de primavera en Madrid";
	private static final String GABARDINAS = "Las gabardinas que vas a querer esta temporada";
	/**
	 * Feed paths, matched against the server's request counts.
	 */
	private static final String NOTICIAS = "/rss/c/noticias.xml";
	private static final String PEINADOS = "/rss/c/belleza/peinados.xml";

	/**
	 * Reassigned by the tests that relaunch or rotate, so the helpers act on the latest activity.
	 */
	private MainActivity main;

	@Before
	public void arrancar() throws Exception {
		Anfitrion.arrancarServidor();
		main = Anfitrion.arrancarApp();
	}

	private Fragment actual() {
		return Anfitrion.actual(main);
	}

	private void esperarFragment(Class<?> clase) throws Exception {
		Anfitrion.esperarFragment(main, clase);
	}

	/** The page of the detail pager that shows the given title, once it is built. */
	private View pagina(String titulo) throws Exception {
		ViewPager pager = (ViewPager) actual().getView().findViewById(R.id.publications_list);
		// A one-element array, because the lambda cannot assign a local variable.
		View[] encontrada = new View[1];
		Anfitrion.esperar(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View p = pager.getChildAt(i);
				// A page counts only once its content layout is visible, not as soon as it carries
				// the title.
				if (texto(p, R.id.content_detail_summary).equals(titulo)
						&& p.findViewById(R.id.layout_contenido_content).getVisibility() == View.VISIBLE) {
					encontrada[0] = p;
					return true;
				}
			}
			return false;
		}, 20000);
		return encontrada[0];
	}

	private String numeracion() {
		return texto(actual().getView(), R.id.content_detail_page_number);
	}

	/**
	 * A fake drag of 80% of the pager's width to the left; a negative offset moves toward the next
	 * page.
	 */
	private void deslizar() throws Exception {
		ViewPager pager = (ViewPager) actual().getView().findViewById(R.id.publications_list);
		pager.beginFakeDrag();
		pager.fakeDragBy(-0.8f * pager.getWidth());
		pager.endFakeDrag();
		Anfitrion.esperar(500);
	}

	/** Clicks the link of a body text whose words are the given ones. */
	private void pulsarEnlace(View pagina, String enlace) throws Exception {
		TextView cuerpo = (TextView) pagina.findViewById(R.id.content_detail_text);
		// Waits for the link text to appear before reading spans, since the body may be filled
		// after the page shows.
		Anfitrion.esperar(() -> cuerpo.getText().toString().contains(enlace), 5000);
		Spanned texto = (Spanned) cuerpo.getText();
		for (ClickableSpan span : texto.getSpans(0, texto.length(), ClickableSpan.class)) {
			// The span's text is trimmed and compared by prefix. This way a link with surrounding
			// spaces, or with more words after the given ones, still matches.
			if (texto.subSequence(texto.getSpanStart(span), texto.getSpanEnd(span)).toString().trim().startsWith(enlace)) {
				// Calls the span directly, as a tap on the link would, and then leaves 300 ms for
				// the screen to change.
				span.onClick(cuerpo);
				Anfitrion.esperar(300);
				return;
			}
		}
		// Fails the test and names the link text when no span matches.
		throw new AssertionError("no hay enlace " + enlace);
	}

	private void atras() throws Exception {
		main.onBackPressed();
		Anfitrion.esperar(300);
	}

	@Test
	public void seccionYDetalle() throws Exception {
		// the side menu lists the menu feed; Moda expands and its "Lo último" opens the section
		main.findViewById(R.id.action_menu).performClick();
		Anfitrion.esperar(300);
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// Thirteen entries in the side menu's adapter.
		assertEquals(13, menu.getAdapter().getCount());
		View moda = null;
		// Only views already drawn are searched, so MODA must be among the visible children.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (texto(menu.getChildAt(i), R.id.menu_list_item_text).equals("MODA")) {
				moda = menu.getChildAt(i);
			}
		}
		moda.findViewById(R.id.menu_list_item_text).performClick();
		Anfitrion.esperar(500);
		ViewGroup subs = (ViewGroup) moda.findViewById(R.id.expandable);
		assertEquals(View.VISIBLE, subs.getVisibility());
		assertEquals("PASARELAS", texto(subs.getChildAt(1), R.id.menu_list_text_view_child));
		// Child 0 of MODA's expandable group is the row tapped here to open the section; child 1,
		// just checked, is PASARELAS.
		subs.getChildAt(0).findViewById(R.id.menu_list_text_view_child).performClick();
		esperarFragment(ContentFragment.class);

		// the section's feed: a header item and the rows
		ListView lista = (ListView) actual().getView().findViewById(R.id.content_list);
		Anfitrion.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 3, 20000);
		assertEquals(DESFILE, texto(actual().getView(), R.id.content_description_summary));
		// Position 0 is the refresh row, 1 the header item and 2 the first ordinary row. The
		// header article itself shows in content_description_summary.
		assertEquals(GABARDINAS, texto(lista.getAdapter().getView(2, null, lista), R.id.content_list_item_summary));

		// the header item opens the detail at its article, with the stand-in's comment count
		lista.performItemClick(null, 1, 0);
		esperarFragment(ContentDetailFragment.class);
		// The header article is page 1 of the section's four.
		assertEquals("(1/4)", numeracion());
		View desfile = pagina(DESFILE);
		// The page counter must fit on one line.
		assertEquals(1, ((TextView) actual().getView().findViewById(R.id.content_detail_page_number)).getLineCount());
		TextView bocadillo = (TextView) desfile.findViewById(R.id.content_num_comentarios);
		// The comment count arrives after the page, so the wait is on the bubble reading 3.
		Anfitrion.esperar(() -> bocadillo.getText().toString().equals("3"), 20000);
		bocadillo.performClick();
		esperarFragment(WebViewFragment.class);
		// The comments page is loaded with the article's path as its noticia parameter.
		assertEquals("http://www.revista.example/movil/comentarios.html?noticia=/moda/2014/03/10/el-desfile-de-primavera.html",
				shadowOf((WebView) actual().getView().findViewById(R.id.webview)).getLastLoadedUrl());
		atras();

		// links in the text: an external one opens the web page, a news one its article, an album its gallery
		esperarFragment(ContentDetailFragment.class);
		pulsarEnlace(pagina(DESFILE), "la web de la tienda");
		esperarFragment(WebViewFragment.class);
		// An external link opens the web view at the link's own address, not the article's.
		assertEquals("http://www.tiendas.example/primavera",
				shadowOf((WebView) actual().getView().findViewById(R.id.webview)).getLastLoadedUrl());
		atras();
		esperarFragment(ContentDetailFragment.class);
		pulsarEnlace(pagina(DESFILE), GABARDINAS);
		esperarFragment(ContentDetailFragment.class);
		// A link to another article of the same section shows that article in the detail pager,
		// page 2 of 4.
		assertEquals("(2/4)", numeracion());
		// an album link opens its gallery
		pulsarEnlace(pagina(GABARDINAS), "el álbum del desfile");
		esperarFragment(GalleryDetailFragment.class);
		atras();
		esperarFragment(ContentDetailFragment.class);

		// a swipe shows the next one
		deslizar();
		// From page 2, one swipe gives page 3 of 4.
		assertEquals("(3/4)", numeracion());

		// options bar: text size within its bounds, share
		main.findViewById(R.id.action_adjust).performClick();
		Anfitrion.esperar(500);
		View detalle = actual().getView();
		PublicationPagerAdapter adapter = (PublicationPagerAdapter) ((ViewPager) detalle
				.findViewById(R.id.publications_list)).getAdapter();
		// Ten taps each way go past either bound, so the sizes asserted are the limits: 36.5 at
		// the top and 9.5 at the bottom.
		for (int i = 0; i < 10; i++) {
			detalle.findViewById(R.id.content_detail_font_plus).performClick();
		}
		assertEquals(36.5f, adapter.getTextSize(), 0.01f);
		for (int i = 0; i < 10; i++) {
			detalle.findViewById(R.id.content_detail_font_minus).performClick();
		}
		assertEquals(9.5f, adapter.getTextSize(), 0.01f);
		detalle.findViewById(R.id.content_detail_share).performClick();
		// Sharing starts a chooser; the ACTION_SEND intent it wraps sits under EXTRA_INTENT.
		Intent envio = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		// The shared text holds the title and the link of page 3, the article on screen after the
		// swipe.
		assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).contains("Vestidos de invitada para bodas de día"));
		assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)
				.contains("http://www.revista.example/moda/2014/03/08/vestidos-de-invitada.html"));

		// the logo goes home; the Moda tile opens its article from the stored section
		main.findViewById(R.id.logo_telva).performClick();
		esperarFragment(HomeFragment.class);
		// The tile goes straight to the detail without a list screen in between, at page 1 with
		// the DESFILE page.
		main.findViewById(R.id.home_image_moda).performClick();
		esperarFragment(ContentDetailFragment.class);
		assertEquals("(1/4)", numeracion());
		pagina(DESFILE);
	}

	@Test
	public void videoEmbebidoEImagenSinBarra() throws Exception {
		main.findViewById(R.id.home_image_novias).performClick();
		esperarFragment(ContentDetailFragment.class);
		// the text after an image written without "/>" is shown
		View novias = pagina("Vestidos de novia de la temporada 2014");
		assertTrue(texto(novias, R.id.content_detail_text).contains("Las firmas nacionales presentan sus colecciones."));
		// the embedded video is a link to the article's page
		pulsarEnlace(novias, "Ver vídeo en la web");
		esperarFragment(WebViewFragment.class);
		assertEquals("http://www.revista.example/novias/2014/03/10/vestidos-de-novia-2014.html",
				shadowOf((WebView) actual().getView().findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void favoritoAnadidoListadoYQuitado() throws Exception {
		// a home tile of a section not stored yet: its feed is fetched first
		main.findViewById(R.id.home_image_celebrities).performClick();
		esperarFragment(ContentDetailFragment.class);
		// The counter reads (1/3) only once the fetched feed fills the pager, so the test waits on
		// it before looking for the page.
		Anfitrion.esperar(() -> numeracion().equals("(1/3)"), 20000);
		pagina("Los mejores vestidos de la alfombra roja");
		// The options bar holds the star, so it is opened before the first tap on the star.
		main.findViewById(R.id.action_adjust).performClick();
		actual().getView().findViewById(R.id.content_detail_star).performClick();
		deslizar();
		assertEquals("(2/3)", numeracion());
		// Pages 1 and 2 are starred, so the second article is the newer favourite.
		actual().getView().findViewById(R.id.content_detail_star).performClick();

		// options panel (MENU key), Favoritos: newest first
		main.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
		// cell_image_6 is the Favoritos option in the panel opened by the menu key.
		main.findViewById(R.id.cell_image_6).performClick();
		esperarFragment(FavFragment.class);
		ListView lista = (ListView) actual().getView().findViewById(R.id.fav_list);
		// Header rows are subtracted so only favourites are counted.
		assertEquals(2, lista.getAdapter().getCount() - lista.getHeaderViewsCount());
		// Item 1, just after the one header, is the article starred second.
		assertEquals("Una actriz española estrena su película más personal",
				((Favorito) lista.getAdapter().getItem(1)).getTitle());

		// a tap opens it in FavDetailFragment; the star taken off removes it
		lista.performItemClick(null, 1, 0);
		esperarFragment(FavDetailFragment.class);
		Anfitrion.esperar(300);
		TextView numero = (TextView) actual().getView().findViewById(R.id.fav_detail_page_number);
		assertEquals("(1/2)", numero.getText().toString());
		assertEquals(1, numero.getLineCount());
		main.findViewById(R.id.action_adjust).performClick();
		// Unstarring in FavDetailFragment must remove that favourite, leaving only the article
		// starred first once the list is back.
		actual().getView().findViewById(R.id.content_detail_star).performClick();
		atras();
		esperarFragment(FavFragment.class);
		// Looked up again instead of reusing the old reference, since the FavFragment shown after
		// back may hold a new view.
		lista = (ListView) actual().getView().findViewById(R.id.fav_list);
		assertEquals(1, lista.getAdapter().getCount() - lista.getHeaderViewsCount());
		assertEquals("Los mejores vestidos de la alfombra roja", ((Favorito) lista.getAdapter().getItem(1)).getTitle());
	}

	/** Opens a subsection of a section from the side menu. */
	private void abrirSubseccion(String seccion, String titulo, int sub) throws Exception {
		Anfitrion.pulsarMenu(main, seccion);
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// The section is named twice: seccion as pulsarMenu takes it, and titulo as the row shows
		// it, in capitals. Child sub of that row's expandable group is the subsection tapped.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (texto(menu.getChildAt(i), R.id.menu_list_item_text).equals(titulo)) {
				((ViewGroup) menu.getChildAt(i).findViewById(R.id.expandable)).getChildAt(sub)
						.findViewById(R.id.menu_list_text_view_child).performClick();
			}
		}
		esperarFragment(ContentFragment.class);
	}

	@Test
	public void seccionSinNoticias() throws Exception {
		// Moda > Tendencias has no news: its one row says so and opens nothing
		abrirSubseccion("Moda", "MODA", 2);
		ListView lista = (ListView) actual().getView().findViewById(R.id.content_list);
		// Waits for at least one row past the headers, which is the no-news row.
		Anfitrion.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > lista.getHeaderViewsCount(), 20000);
		int fila = lista.getHeaderViewsCount();
		assertEquals(main.getString(R.string.seccion_sin_noticias),
				((TextView) lista.getAdapter().getView(fila, null, lista)).getText().toString());
		lista.performItemClick(null, fila, 0);
		Anfitrion.esperar(300);
		// Tapping the no-news row must leave ContentFragment on screen.
		assertTrue(actual() instanceof ContentFragment);
	}

	/**
	 * The h640dp qualifier fixes the screen height on which the footer count at the end depends.
	 */
	@Test
	@Config(qualifiers = "h640dp")
	public void seccionCaducadaQueNoSeRecarga() throws Exception {
		// Belleza > Peinados, one news item stored more than an hour ago, shows and fails to reload
		abrirSubseccion("Belleza", "BELLEZA", 2);
		// Exactly one request on the first visit, so the item is stored before it is aged below.
		Anfitrion.esperar(() -> Anfitrion.peticiones(PEINADOS) == 1, 20000);
		atras();
		ContentValues hora = new ContentValues();
		hora.put("Hora_actualizacion", 0L);
		// Hora_actualizacion 0 makes every stored publication as old as possible, so the next
		// visit tries to reload.
		DBHelper.getInstance(main).open(main).update("table_publication", hora, null, null);
		// The server is started again, and the Peinados feed now fails, so the reload ends in the
		// download error.
		Anfitrion.arrancarServidor().fallar(PEINADOS);
		abrirSubseccion("Belleza", "BELLEZA", 2);
		Anfitrion.esperarDialogo(main.getString(R.string.dialog_error_downloading_info));
		Anfitrion.esperar(500);
		// the short list keeps one filler footer
		assertEquals(1, ((ListView) actual().getView().findViewById(R.id.content_list)).getFooterViewsCount());
	}

	@Test
	public void recargaTrasGirarLaPantalla() throws Exception {
		main = Anfitrion.arrancarApp(RefreshContentIntentService.class);
		Anfitrion.pulsarOpcion(main, R.id.cell_image_1);
		esperarFragment(ContentFragment.class);
		((PullToRefreshListView) actual().getView().findViewById(R.id.content_list)).onRefresh();
		// the screen turns as the reload ends: its notice reaches the activity that goes
		main = Anfitrion.girarAlSoltar(main);
		esperarFragment(ContentFragment.class);
		// Counted after the rotation, so only a request from the new screen's refresh raises it.
		int antes = Anfitrion.peticiones(NOTICIAS);
		PullToRefreshListView lista = (PullToRefreshListView) actual().getView().findViewById(R.id.content_list);
		lista.prepareForRefresh();
		// The refresh is triggered by hand on the new screen's list. The test passes only if that
		// refresh reaches the server after the rotation.
		lista.onRefresh();
		Anfitrion.esperar(() -> Anfitrion.peticiones(NOTICIAS) > antes, 10000);
	}

	@Test
	public void detalleDesdeLaHomeMientrasDescarga() throws Exception {
		// a home tile of a section not stored yet, on a slow network: back puts the loading dialog
		// away, and the options button works while the articles arrive
		main = Anfitrion.arrancarApp(GetPublicationsIntentService.class);
		main.findViewById(R.id.home_image_celebrities).performClick();
		esperarFragment(ContentDetailFragment.class);
		// Back goes to the latest dialog, the loading one. The options button is then pressed
		// before soltar, and the counter must still reach (1/3).
		ShadowDialog.getLatestDialog().onBackPressed();
		main.findViewById(R.id.action_adjust).performClick();
		Anfitrion.esperar(300);
		Anfitrion.soltar();
		Anfitrion.esperar(() -> numeracion().equals("(1/3)"), 20000);

		// the device turns while they download: the dialog goes with the old screen, and the new
		// screen keeps its article when they arrive
		main = Anfitrion.arrancarApp(GetPublicationsIntentService.class);
		main.findViewById(R.id.home_image_cocina).performClick();
		esperarFragment(ContentDetailFragment.class);
		Dialog carga = ShadowDialog.getLatestDialog();
		// recreate rebuilds the activity as a rotation would. The dialog kept in carga belonged to
		// the old screen and must no longer show.
		main.recreate();
		Anfitrion.esperar(300);
		assertFalse(carga.isShowing());
		Anfitrion.soltar();
		Anfitrion.esperar(300);

		// offline: the warning once, not again on coming back from the comments
		main = Anfitrion.arrancarApp();
		Anfitrion.desconectar();
		main.findViewById(R.id.home_image_novias).performClick();
		esperarFragment(ContentDetailFragment.class);
		Anfitrion.esperarDialogo(main.getString(R.string.dialog_error_no_connection_publications));
		Anfitrion.aceptarDialogo();
		pagina("Vestidos de novia de la temporada 2014").findViewById(R.id.content_num_comentarios).performClick();
		esperarFragment(WebViewFragment.class);
		atras();
		esperarFragment(ContentDetailFragment.class);
		// No dialog message after coming back from the comments: the offline warning was shown
		// only once.
		assertEquals(null, Anfitrion.mensajeDialogo());
	}

	@Test
	public void sinConexionYNadaGuardado() throws Exception {
		// Offline before anything of the section is stored. The dialog shadow is reset so the
		// dialog found is the one raised by opening the section.
		Anfitrion.desconectar();
		ShadowDialog.reset();
		Anfitrion.pulsarOpcion(main, R.id.cell_image_1);
		esperarFragment(ContentFragment.class);
		Anfitrion.esperar(() -> ShadowDialog.getLatestDialog() != null, 5000);
		// This message differs from dialog_error_no_connection_publications, which appears when a
		// detail is opened offline.
		assertEquals(main.getString(R.string.dialog_message_no_connection), Anfitrion.mensajeDialogo());
	}
}
