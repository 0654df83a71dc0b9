package com.lanrelor.telva;

import static com.lanrelor.telva.Anfitrion.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.fragment.BlogDetailFragment;
import com.lanrelor.telva.fragment.BlogFragment;
import com.lanrelor.telva.fragment.FavFragment;
import com.lanrelor.telva.fragment.ImageZoomFragment;
import com.lanrelor.telva.fragment.SubBlogFragment;
import com.lanrelor.telva.fragment.WebViewFragment;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.services.RefreshBlogsIntentService;
import com.lanrelor.telva.services.RefreshSubBlogIntentService;
import com.lanrelor.telva.view.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import servidor.ServidorRevista;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlogsTest {

	/**
	 * The directory is counted by its full address; the blog feed is a path used both to count
	 * requests and to make that feed fail.
	 */
	private static final String DIRECTORIO = "https://estaticos.revista.example/blogs/categorias/todo-revista.xml";
	private static final String MODA_EN_LA_CALLE = "/blogs/moda-en-la-calle/rss/index.xml";

	/**
	 * Some tests replace this field, after a relaunch with a held service or a rotation, so the
	 * helpers read it on every call.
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

	/** La lista del fragmento actual, cuando tiene al menos esas filas (cabeceras aparte). */
	private ListView lista(int filas) throws Exception {
		// The count minus headers still includes footers, so a footer counts toward filas; the
		// wait gives the load up to 10000 to arrive.
		ListView lista = (ListView) actual().getView().findViewById(R.id.blog_list);
		Anfitrion.esperar(() -> lista.getAdapter() != null
				&& lista.getAdapter().getCount() - lista.getHeaderViewsCount() >= filas, 10000);
		return lista;
	}

	private static View fila(ListView lista, int i) {
		// i is a data index: with one header, i = 0 asks for adapter position 1; passing no old
		// view builds a fresh row that is not attached to the list.
		int pos = lista.getHeaderViewsCount() + i;
		return lista.getAdapter().getView(pos, null, lista);
	}

	private static void pulsarFila(ListView lista, int i) {
		int pos = lista.getHeaderViewsCount() + i;
		// The click goes through the list's item listener with the same header-adjusted position
		// and an id of 0.
		lista.performItemClick(fila(lista, i), pos, 0);
	}

	/** Abre los blogs desde el menú lateral. */
	private ListView abrirBlogs() throws Exception {
		Anfitrion.pulsarMenu(main, "Blogs");
		esperarFragment(BlogFragment.class);
		return lista(4);
	}

	/** Los posts de Moda en la calle, desde la lista de blogs. */
	private ListView abrirModaEnLaCalle() throws Exception {
		// Row 0 of the directory is Moda en la calle, whose list is awaited with at least three
		// posts.
		pulsarFila(abrirBlogs(), 0);
		esperarFragment(SubBlogFragment.class);
		return lista(3);
	}

	@Test
	public void listaDeBlogs() throws Exception {
		ListView lista = abrirBlogs();
		View fila = fila(lista, 1);
		assertEquals("Recetas de la abuela", texto(fila, R.id.blog_list_item_blog_title));
		assertEquals("Carmen Ruiz", texto(fila, R.id.blog_list_item_author));
		assertEquals("Torrijas como las de siempre", texto(fila, R.id.blog_list_item_post_title));
		ImageView foto = (ImageView) fila.findViewById(R.id.blog_list_item_image);
		Anfitrion.esperar(() -> foto.getDrawable() != null, 10000);
		// Only one directory request so far: opening the list and loading its photos must not
		// fetch it twice.
		assertEquals(1, Anfitrion.peticiones(DIRECTORIO));

		// tirar de la lista hacia abajo desde arriba del todo la recarga
		lista.setSelection(0);
		// Scrolling to the top first matters, since the pull only starts a reload from the first
		// row.
		Anfitrion.esperar(200);
		long t = SystemClock.uptimeMillis();
		// Down at y 10, a move to y 600 and release within 200 ms form the pull that the list must
		// take as a reload.
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 600, 0));
		Anfitrion.esperar(() -> Anfitrion.peticiones(DIRECTORIO) == 2, 10000);
		Anfitrion.esperar(300);
		// After the second fetch the list still holds four blogs and one footer, so reloading
		// replaces rows instead of appending them.
		assertEquals(4, lista.getAdapter().getCount() - lista.getHeaderViewsCount()
				- lista.getFooterViewsCount());
		assertEquals(1, lista.getFooterViewsCount());
	}

	@Test
	public void directorioQueSoloLeeDom() throws Exception {
		// un autor con marcado que solo lee DOM: cada blog una vez
		ServidorRevista.arrancar().variante("/blogs/categorias/todo-revista.xml", "/blogs/categorias/todo-revista-marcado.xml");
		Anfitrion.pulsarMenu(main, "Blogs");
		esperarFragment(BlogFragment.class);
		ListView lista = lista(2);
		// The pause lets any duplicate rows arrive before counting exactly two.
		Anfitrion.esperar(300);
		assertEquals(2, lista.getAdapter().getCount() - lista.getHeaderViewsCount() - lista.getFooterViewsCount());
		assertEquals("Carmen Ruiz", texto(fila(lista, 1), R.id.blog_list_item_author));
	}

	@Test
	public void postsDeUnBlog() throws Exception {
		// desde el panel de opciones
		Anfitrion.pulsarOpcion(main, R.id.cell_image_2);
		esperarFragment(BlogFragment.class);
		pulsarFila(lista(4), 2);
		esperarFragment(SubBlogFragment.class);
		ListView lista = lista(3);
		assertEquals("Bienestar y Belleza", texto(actual().getView(), R.id.blog_float_title));
		assertEquals("Mi rutina de noche en cinco pasos", texto(fila(lista, 0), R.id.subblog_list_item_title));
		assertEquals("07 marzo 2014", texto(fila(lista, 0), R.id.subblog_list_item_summary));
		assertEquals("Respirar para dormir mejor", texto(fila(lista, 1), R.id.subblog_list_item_title));

		// un post cuyo texto acaba en una imagen se abre con ella
		pulsarFila(lista, 1);
		esperarFragment(BlogDetailFragment.class);
		ListView pagina = pagina((ViewPager) actual().getView().findViewById(R.id.blog_post_list), "Respirar para dormir mejor");
		// Piece 3 of the page is the image that closes the post's text.
		assertEquals(View.VISIBLE, pagina.getAdapter().getView(3, null, pagina).findViewById(R.id.blog_detail_image).getVisibility());

		// desde una pastilla de blog de la portada
		main.onBackPressed();
		main.onBackPressed();
		main.onBackPressed();
		Anfitrion.esperar(300);
		main.findViewById(R.id.home_image_blog_2).performClick();
		esperarFragment(SubBlogFragment.class);
		lista = lista(3);
		assertEquals("Recetas de la abuela", texto(actual().getView(), R.id.blog_float_title));
		assertEquals("Torrijas como las de siempre", texto(fila(lista, 0), R.id.subblog_list_item_title));
	}

	@Test
	public void imagenSinBarraYVideoSinCierre() throws Exception {
		// un vídeo embebido sin "</span>" no impide leer los posts de Viajes con estilo
		pulsarFila(abrirBlogs(), 3);
		esperarFragment(SubBlogFragment.class);
		ListView lista = lista(2);
		assertEquals("La maleta perfecta de cabina", texto(fila(lista, 1), R.id.subblog_list_item_title));

		// el texto tras una imagen sin "/>" se ve
		pulsarFila(lista, 0);
		esperarFragment(BlogDetailFragment.class);
		ListView pagina = pagina((ViewPager) actual().getView().findViewById(R.id.blog_post_list), "Un fin de semana en Lisboa");
		// Piece 4 holds the text that follows the image written without its closing mark.
		assertTrue(texto(pagina.getAdapter().getView(4, null, pagina), R.id.tv_texto_blog).contains("Tranvías amarillos"));
	}

	@Test
	public void detalleDeUnPost() throws Exception {
		pulsarFila(abrirModaEnLaCalle(), 0);
		esperarFragment(BlogDetailFragment.class);
		ViewPager pager = (ViewPager) actual().getView().findViewById(R.id.blog_post_list);
		assertEquals(0, pager.getCurrentItem());
		ListView pagina = pagina(pager, "Rayas marineras para la primavera");

		// el bocadillo con los comentarios que guarda el servidor
		TextView bocadillo = (TextView) pagina.findViewById(R.id.blog_num_comentarios);
		// la respuesta de loopj tarda a veces más de diez segundos aquí
		Anfitrion.esperar(() -> "2".equals(bocadillo.getText().toString()), 30000);
		// Tapping the count opens the comments page, whose address carries the post in its query.
		bocadillo.performClick();
		esperarFragment(WebViewFragment.class);
		assertTrue(actual().getArguments().getString("url").contains("comentarios_blogs.html?noticia="));
		main.onBackPressed();
		// Coming back rebuilds the detail views, so the page is looked up again instead of reusing
		// the old reference.
		esperarFragment(BlogDetailFragment.class);
		pagina = pagina((ViewPager) actual().getView().findViewById(R.id.blog_post_list), "Rayas marineras para la primavera");

		// texto, imagen y texto con enlaces
		ListAdapter piezas = pagina.getAdapter();
		// In this post piece 2 is the opening text and piece 3 the image.
		View texto = piezas.getView(2, null, pagina);
		assertTrue(texto(texto, R.id.tv_texto_blog).startsWith("Las rayas vuelven"));
		View imagen = piezas.getView(3, null, pagina);
		assertEquals(View.VISIBLE, imagen.findViewById(R.id.blog_detail_image).getVisibility());
		imagen.findViewById(R.id.blog_detail_image).performClick();
		esperarFragment(ImageZoomFragment.class);
		// The zoom screen receives the tapped image's address under the key imagen.
		assertEquals("http://estaticos.revista.example/img/blog_calle_1.jpg", actual().getArguments().getString("imagen"));
		main.onBackPressed();
		esperarFragment(BlogDetailFragment.class);

		// un deslizamiento muestra el siguiente: un vídeo propio y uno de YouTube
		pager = (ViewPager) actual().getView().findViewById(R.id.blog_post_list);
		pager.setCurrentItem(1);
		pagina = pagina(pager, "Vídeo: un paseo por el Rastro");
		// The counter is one-based over three posts and must fit on a single line.
		assertEquals("(2/3)", texto(actual().getView(), R.id.blog_detail_page_number));
		assertEquals(1, ((TextView) actual().getView().findViewById(R.id.blog_detail_page_number)).getLineCount());
		piezas = pagina.getAdapter();
		piezas.getView(3, null, pagina).findViewById(R.id.blog_detail_image).performClick();
		// Each getNextStartedActivity call takes the next started intent off the queue, so every
		// check reads the one its tap produced.
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("http://estaticos.revista.example/video/paseo_rastro.mp4", video.getStringExtra("url"));
		// Piece 5 is the second video, opened with a view intent instead of the app's player.
		piezas.getView(5, null, pagina).findViewById(R.id.blog_detail_image).performClick();
		Intent youtube = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, youtube.getAction());
		assertEquals("http://www.youtube.com/watch?v=Ab12CdE34fG", youtube.getDataString());

		// la barra de opciones: compartir y tamaño de letra
		main.findViewById(R.id.action_adjust).performClick();
		Anfitrion.esperar(500);
		View barra = actual().getView().findViewById(R.id.blog_detail_options_bar);
		assertEquals(View.VISIBLE, barra.getVisibility());
		barra.findViewById(R.id.content_detail_share).performClick();
		// Sharing goes through a chooser, so the real share intent is the one wrapped in
		// EXTRA_INTENT.
		Intent compartir = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.compartir_articulos_blogs), compartir.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT)
				.contains("http://www.revista.example/blogs/moda-en-la-calle/2014/02/28/post-40102.html"));
		barra.findViewById(R.id.content_detail_font_plus).performClick();
		Anfitrion.esperar(300);
		// Growing the font rebuilds the pieces; the body is expected at 18.5 sp, compared in
		// pixels as 18.5 times scaledDensity within 0.1.
		pagina = pagina(pager, "Vídeo: un paseo por el Rastro");
		TextView cuerpo = (TextView) pagina.getAdapter().getView(2, null, pagina).findViewById(R.id.tv_texto_blog);
		assertEquals(18.5f * main.getResources().getDisplayMetrics().scaledDensity, cuerpo.getTextSize(), 0.1f);

		// un enlace a un blog en el texto abre ese blog
		pager.setCurrentItem(2);
		pagina = pagina(pager, "Zapatillas blancas: sí o no");
		TextView conEnlace = (TextView) pagina.getAdapter().getView(4, null, pagina).findViewById(R.id.tv_texto_blog);
		Spanned spanned = (Spanned) conEnlace.getText();
		// The span is looked up at the first character of the link text and clicked directly, with
		// no touch needed.
		int inicio = spanned.toString().indexOf("las recetas de la abuela");
		spanned.getSpans(inicio, inicio + 1, ClickableSpan.class)[0].onClick(conEnlace);
		esperarFragment(SubBlogFragment.class);
		assertEquals("Recetas de la abuela", texto(actual().getView(), R.id.blog_float_title));
	}

	/** La página del pager con ese título, cuando está construida. */
	private ListView pagina(ViewPager pager, String titulo) throws Exception {
		// The one-element array lets the lambda hand back the found page; every pager child is
		// scanned because neighbouring pages are kept as children too, and the title tells them
		// apart.
		ListView[] encontrada = new ListView[1];
		Anfitrion.esperar(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				ListView l = (ListView) pager.getChildAt(i).findViewById(R.id.lista_contenido_blog_post);
				if (texto(l, R.id.blog_detail_title).equals(titulo)) {
					encontrada[0] = l;
					return true;
				}
			}
			return false;
		}, 5000);
		return encontrada[0];
	}

	@Test
	public void filaRecicladaParaUnPostSinFoto() throws Exception {
		// Viajes con estilo: dos posts con foto, la fila de publicidad y uno solo de texto
		pulsarFila(abrirBlogs(), 3);
		esperarFragment(SubBlogFragment.class);
		ListView lista = lista(4);
		View fila = fila(lista, 0);
		ImageView foto = (ImageView) fila.findViewById(R.id.subblog_list_item_image);
		// The photo must have loaded before the row is recycled, or the null check below would
		// pass without proving anything.
		Anfitrion.esperar(() -> foto.getDrawable() != null, 10000);
		// Position 3 after the headers is the text-only post, past the two photo posts and the ad
		// row.
		int sinFoto = lista.getHeaderViewsCount() + 3;
		lista.getAdapter().getView(sinFoto, fila, lista);
		assertEquals("Cinco consejos para viajar ligera", texto(fila, R.id.subblog_list_item_title));
		assertNull(foto.getDrawable());

		// y sin conexión
		lista.getAdapter().getView(lista.getHeaderViewsCount(), fila, lista);
		Anfitrion.esperar(() -> foto.getDrawable() != null, 10000);
		Anfitrion.desconectar();
		lista.getAdapter().getView(sinFoto, fila, lista);
		assertNull(foto.getDrawable());
	}

	@Test
	public void piezaRecicladaSinConexion() throws Exception {
		pulsarFila(abrirModaEnLaCalle(), 1);
		esperarFragment(BlogDetailFragment.class);
		ListView pagina = pagina((ViewPager) actual().getView().findViewById(R.id.blog_post_list), "Vídeo: un paseo por el Rastro");
		ListAdapter piezas = pagina.getAdapter();
		View pieza = piezas.getView(3, null, pagina);
		ImageView imagen = (ImageView) pieza.findViewById(R.id.blog_detail_image);
		Anfitrion.esperar(() -> imagen.getDrawable() != null, 10000);

		// la vista previa del vídeo de YouTube no se guardó: la fila no enseña la del otro vídeo
		Anfitrion.desconectar();
		// Recycling the video piece into piece 5 offline must clear both the old image and its tap
		// handler.
		piezas.getView(5, pieza, pagina);
		assertNull(imagen.getDrawable());
		assertFalse(imagen.hasOnClickListeners());
	}

	@Test
	public void postFavorito() throws Exception {
		pulsarFila(abrirModaEnLaCalle(), 1);
		esperarFragment(BlogDetailFragment.class);
		main.findViewById(R.id.action_adjust).performClick();
		Anfitrion.esperar(500);
		ImageView estrella = (ImageView) actual().getView().findViewById(R.id.content_detail_star);
		estrella.performClick();
		String link = "http://www.revista.example/blogs/moda-en-la-calle/2014/02/28/post-40102.html";
		GestorDB gestor = GestorDB.getInstance(main);
		// Favourites are keyed by the post link; the only stored favourite is this post, and the
		// star switches to the on drawable.
		assertTrue(gestor.isArticleFav(link));
		BlogPost favorito = (BlogPost) gestor.getAllFavorites().get(0);
		assertEquals("Vídeo: un paseo por el Rastro", favorito.getTitle());
		assertEquals(R.drawable.fav_on, shadowOf(estrella.getDrawable()).getCreatedFromResId());

		// A second tap removes it again.
		estrella.performClick();
		assertFalse(gestor.isArticleFav(link));
	}

	@Test
	public void favoritosConUnPostSinFoto() throws Exception {
		// Viajes con estilo: uno con foto y el solo de texto, en favoritos; el último va primero
		pulsarFila(abrirBlogs(), 3);
		esperarFragment(SubBlogFragment.class);
		lista(4);
		GestorDB gestor = GestorDB.getInstance(main);
		String posts = "http://www.revista.example/blogs/viajes-con-estilo/2014/";
		// post-40401 goes in first and post-40403 last; with the last shown first, row 1 is the
		// photo post and row 0 the text-only one.
		gestor.insertFavorito(gestor.getBlogPostByLink(posts + "03/06/post-40401.html"));
		gestor.insertFavorito(gestor.getBlogPostByLink(posts + "02/20/post-40403.html"));
		Anfitrion.pulsarOpcion(main, R.id.cell_image_6);
		esperarFragment(FavFragment.class);
		ListView lista = (ListView) actual().getView().findViewById(R.id.fav_list);
		View fila = lista.getAdapter().getView(lista.getHeaderViewsCount() + 1, null, lista);
		ImageView foto = (ImageView) fila.findViewById(R.id.fav_list_item_image);
		Anfitrion.esperar(() -> foto.getDrawable() != null, 10000);

		// sin conexión, la fila reciclada para el de texto no enseña la foto del otro
		Anfitrion.desconectar();
		lista.getAdapter().getView(lista.getHeaderViewsCount(), fila, lista);
		assertEquals("Cinco consejos para viajar ligera", texto(fila, R.id.fav_blog_post_item_title));
		assertNull(foto.getDrawable());
	}

	/** Lo que hace la lista al soltarla tras tirar de ella hacia abajo; espera la petición que lanza. */
	private static void recargar(ListView lista, String feed) throws Exception {
		// Counting before and waiting for the count to grow makes the helper independent of
		// earlier fetches; prepareForRefresh is called before onRefresh, in release order.
		int antes = Anfitrion.peticiones(feed);
		((PullToRefreshListView) lista).prepareForRefresh();
		((PullToRefreshListView) lista).onRefresh();
		Anfitrion.esperar(() -> Anfitrion.peticiones(feed) > antes, 10000);
	}

	@Test
	public void recargaTrasVolverAtras() throws Exception {
		// la lista de blogs tarda y el usuario pasa a favoritos mientras; vuelve cuando ya llegó
		main = Anfitrion.arrancarApp(RefreshBlogsIntentService.class);
		Anfitrion.pulsarMenu(main, "Blogs");
		esperarFragment(BlogFragment.class);
		Anfitrion.pulsarOpcion(main, R.id.cell_image_6);
		esperarFragment(FavFragment.class);
		Anfitrion.soltar();
		main.onBackPressed();
		esperarFragment(BlogFragment.class);
		// What is checked is that a pull still triggers a fetch on the restored list.
		recargar(lista(4), DIRECTORIO);
	}

	@Test
	public void recargaTrasGirarLaPantalla() throws Exception {
		main = Anfitrion.arrancarApp(RefreshSubBlogIntentService.class);
		pulsarFila(abrirBlogs(), 0);
		esperarFragment(SubBlogFragment.class);
		// la pantalla gira cuando la recarga acaba: su aviso llega a la actividad que se va
		main = Anfitrion.girarAlSoltar(main);
		esperarFragment(SubBlogFragment.class);
		recargar(lista(3), MODA_EN_LA_CALLE);
	}

	@Test
	public void primeraCargaFallidaYRecarga() throws Exception {
		// The handle is needed to fail the feed and later undo that with restablecer.
		ServidorRevista servidor = Anfitrion.arrancarServidor();
		servidor.fallar(MODA_EN_LA_CALLE);
		pulsarFila(abrirBlogs(), 0);
		esperarFragment(SubBlogFragment.class);
		Anfitrion.esperarDialogo(main.getString(R.string.dialog_error_downloading_info));
		servidor.restablecer();
		// The list is taken directly since lista would wait for rows the failed load never
		// brought.
		ListView lista = (ListView) actual().getView().findViewById(R.id.blog_list);
		recargar(lista, MODA_EN_LA_CALLE);
		assertEquals("Rayas marineras para la primavera", texto(fila(lista(3), 0), R.id.subblog_list_item_title));
	}

	@Test
	public void sinConexionNiBlogsGuardados() throws Exception {
		Anfitrion.desconectar();
		Anfitrion.pulsarOpcion(main, R.id.cell_image_2);
		esperarFragment(BlogFragment.class);
		// Offline with nothing stored, the no-connection message shows and the directory is never
		// requested.
		assertEquals(main.getString(R.string.dialog_message_no_connection), Anfitrion.mensajeDialogo());
		assertEquals(0, Anfitrion.peticiones(DIRECTORIO));
	}
}
