package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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

import com.lanrelor.telva.database.DBHelper;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.fragment.BlogDetailFragment;
import com.lanrelor.telva.fragment.BlogFragment;
import com.lanrelor.telva.fragment.ImageZoomFragment;
import com.lanrelor.telva.fragment.SubBlogFragment;
import com.lanrelor.telva.fragment.WebViewFragment;
import com.lanrelor.telva.modelo.BlogPost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorRevista;

@RunWith(RobolectricTestRunner.class)
public class BlogsTest {

	private static final String DIRECTORIO = "https://estaticos.revista.example/blogs/categorias/todo-revista.xml";

	private ServidorRevista servidor;
	private ActivityController<MainActivity> controlador;
	private MainActivity main;

	@Before
	public void arrancar() throws Exception {
		servidor = ServidorRevista.arrancar();
		servidor.restablecer();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Anfitrion.esperar(() -> splash.isFinishing(), 60000);
		controlador = Robolectric.buildActivity(MainActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		main = controlador.get();
		Anfitrion.esperar(500);
		// la base de datos sobrevive a la prueba anterior (GestorDB es un singleton)
		for (String tabla : new String[] {"Table_Blogs", "Table_Blog_Post", "Table_Favoritos"}) {
			DBHelper.getInstance(main).open(main).execSQL("DELETE FROM " + tabla);
		}
	}

	@After
	public void cerrar() {
		controlador.pause().stop().destroy();
	}

	private Fragment actual() {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private void esperarFragment(Class<?> clase) throws Exception {
		Anfitrion.esperar(() -> clase.isInstance(actual()) && actual().getView() != null, 10000);
	}

	/** La lista del fragmento actual, cuando tiene al menos esas filas (cabeceras aparte). */
	private ListView lista(int filas) throws Exception {
		ListView lista = (ListView) actual().getView().findViewById(R.id.blog_list);
		Anfitrion.esperar(() -> lista.getAdapter() != null
				&& lista.getAdapter().getCount() - lista.getHeaderViewsCount() >= filas, 10000);
		return lista;
	}

	private static View fila(ListView lista, int i) {
		int pos = lista.getHeaderViewsCount() + i;
		return lista.getAdapter().getView(pos, null, lista);
	}

	private static void pulsarFila(ListView lista, int i) {
		int pos = lista.getHeaderViewsCount() + i;
		lista.performItemClick(fila(lista, i), pos, 0);
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private long peticiones(String url) {
		return servidor.peticiones().stream().filter(p -> p.equals("GET " + url)).count();
	}

	/** Abre los blogs desde el menú lateral. */
	private ListView abrirBlogs() throws Exception {
		main.findViewById(R.id.action_menu).performClick();
		Anfitrion.esperar(300);
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// "Blogs" queda abajo en el menú: se baja hasta el final
		menu.setSelection(menu.getAdapter().getCount() - 1);
		Anfitrion.esperar(300);
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView t = (TextView) menu.getChildAt(i).findViewById(R.id.menu_list_item_text);
			if (t != null && t.getText().toString().equalsIgnoreCase("Blogs")) {
				t.performClick();
			}
		}
		esperarFragment(BlogFragment.class);
		return lista(4);
	}

	/** Los posts de Moda en la calle, desde la lista de blogs. */
	private ListView abrirModaEnLaCalle() throws Exception {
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
		assertEquals(1, peticiones(DIRECTORIO));

		// tirar de la lista hacia abajo desde arriba del todo la recarga
		lista.setSelection(0);
		Anfitrion.esperar(200);
		long t = SystemClock.uptimeMillis();
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 600, 0));
		Anfitrion.esperar(() -> peticiones(DIRECTORIO) == 2, 10000);
		Anfitrion.esperar(300);
		assertEquals(4, lista.getAdapter().getCount() - lista.getHeaderViewsCount()
				- lista.getFooterViewsCount());
	}

	@Test
	public void postsDeUnBlog() throws Exception {
		// desde el panel de opciones
		main.findViewById(R.id.action_options).performClick();
		main.findViewById(R.id.cell_image_2).performClick();
		esperarFragment(BlogFragment.class);
		pulsarFila(lista(4), 2);
		esperarFragment(SubBlogFragment.class);
		ListView lista = lista(3);
		assertEquals("Bienestar y Belleza", texto(actual().getView(), R.id.blog_float_title));
		assertEquals("Mi rutina de noche en cinco pasos", texto(fila(lista, 0), R.id.subblog_list_item_title));
		assertEquals("07 marzo 2014", texto(fila(lista, 0), R.id.subblog_list_item_summary));
		assertEquals("Respirar para dormir mejor", texto(fila(lista, 1), R.id.subblog_list_item_title));

		// desde una pastilla de blog de la portada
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
	public void detalleDeUnPost() throws Exception {
		pulsarFila(abrirModaEnLaCalle(), 0);
		esperarFragment(BlogDetailFragment.class);
		ViewPager pager = (ViewPager) actual().getView().findViewById(R.id.blog_post_list);
		assertEquals(0, pager.getCurrentItem());
		ListView pagina = pagina(pager, "Rayas marineras para la primavera");

		// el bocadillo con los comentarios que guarda el servidor
		TextView bocadillo = (TextView) pagina.findViewById(R.id.blog_num_comentarios);
		long t0 = System.currentTimeMillis();
		try { Anfitrion.esperar(() -> "2".equals(bocadillo.getText().toString()), 40000); } catch (AssertionError e) { System.out.println("DIAG bocadillo=[" + bocadillo.getText() + "] shown=" + bocadillo.isShown() + " pet=" + servidor.peticiones()); throw e; }
		System.out.println("DIAG bocadillo en " + (System.currentTimeMillis() - t0) + " ms; " + servidor.peticiones());
		bocadillo.performClick();
		esperarFragment(WebViewFragment.class);
		assertTrue(actual().getArguments().getString("url").contains("comentarios_blogs.html?noticia="));
		main.onBackPressed();
		esperarFragment(BlogDetailFragment.class);
		pagina = pagina((ViewPager) actual().getView().findViewById(R.id.blog_post_list), "Rayas marineras para la primavera");

		// texto, imagen y texto con enlaces
		ListAdapter piezas = pagina.getAdapter();
		View texto = piezas.getView(2, null, pagina);
		assertTrue(texto(texto, R.id.tv_texto_blog).startsWith("Las rayas vuelven"));
		View imagen = piezas.getView(3, null, pagina);
		assertEquals(View.VISIBLE, imagen.findViewById(R.id.blog_detail_image).getVisibility());
		imagen.findViewById(R.id.blog_detail_image).performClick();
		esperarFragment(ImageZoomFragment.class);
		assertEquals("http://estaticos.revista.example/img/blog_calle_1.jpg", actual().getArguments().getString("imagen"));
		main.onBackPressed();
		esperarFragment(BlogDetailFragment.class);

		// un deslizamiento muestra el siguiente: un vídeo propio y uno de YouTube
		pager = (ViewPager) actual().getView().findViewById(R.id.blog_post_list);
		pager.setCurrentItem(1);
		pagina = pagina(pager, "Vídeo: un paseo por el Rastro");
		assertEquals("(2/3)", texto(actual().getView(), R.id.blog_detail_page_number));
		piezas = pagina.getAdapter();
		piezas.getView(3, null, pagina).findViewById(R.id.blog_detail_image).performClick();
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), video.getComponent().getClassName());
		assertEquals("http://estaticos.revista.example/video/paseo_rastro.mp4", video.getStringExtra("url"));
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
		Intent compartir = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.compartir_articulos_blogs), compartir.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT)
				.contains("http://www.revista.example/blogs/moda-en-la-calle/2014/02/28/post-40102.html"));
		barra.findViewById(R.id.content_detail_font_plus).performClick();
		Anfitrion.esperar(300);
		pagina = pagina(pager, "Vídeo: un paseo por el Rastro");
		TextView cuerpo = (TextView) pagina.getAdapter().getView(2, null, pagina).findViewById(R.id.tv_texto_blog);
		assertEquals(18.5f * main.getResources().getDisplayMetrics().scaledDensity, cuerpo.getTextSize(), 0.1f);

		// un enlace a un blog en el texto abre ese blog
		pager.setCurrentItem(2);
		pagina = pagina(pager, "Zapatillas blancas: sí o no");
		TextView conEnlace = (TextView) pagina.getAdapter().getView(4, null, pagina).findViewById(R.id.tv_texto_blog);
		Spanned spanned = (Spanned) conEnlace.getText();
		int inicio = spanned.toString().indexOf("las recetas de la abuela");
		spanned.getSpans(inicio, inicio + 1, ClickableSpan.class)[0].onClick(conEnlace);
		esperarFragment(SubBlogFragment.class);
		assertEquals("Recetas de la abuela", texto(actual().getView(), R.id.blog_float_title));
	}

	/** La página del pager con ese título, cuando está construida. */
	private ListView pagina(ViewPager pager, String titulo) throws Exception {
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
	public void postFavorito() throws Exception {
		pulsarFila(abrirModaEnLaCalle(), 1);
		esperarFragment(BlogDetailFragment.class);
		main.findViewById(R.id.action_adjust).performClick();
		Anfitrion.esperar(500);
		ImageView estrella = (ImageView) actual().getView().findViewById(R.id.content_detail_star);
		estrella.performClick();
		String link = "http://www.revista.example/blogs/moda-en-la-calle/2014/02/28/post-40102.html";
		GestorDB gestor = GestorDB.getInstance(main);
		assertTrue(gestor.isArticleFav(link));
		BlogPost favorito = (BlogPost) gestor.getAllFavorites().get(0);
		assertEquals("Vídeo: un paseo por el Rastro", favorito.getTitle());
		assertEquals(R.drawable.fav_on, shadowOf(estrella.getDrawable()).getCreatedFromResId());

		estrella.performClick();
		assertFalse(gestor.isArticleFav(link));
	}

	@Test
	public void sinConexionNiBlogsGuardados() throws Exception {
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.action_options).performClick();
		main.findViewById(R.id.cell_image_2).performClick();
		esperarFragment(BlogFragment.class);
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertNotNull(dialogo);
		assertTrue(dialogo.isShowing());
		assertEquals(main.getString(R.string.dialog_message_no_connection),
				((TextView) dialogo.findViewById(R.id.dialog_message)).getText().toString());
		assertEquals(0, peticiones(DIRECTORIO));
	}
}
