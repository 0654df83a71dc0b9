/*
 * Drives the contests screen of MainActivity under Robolectric against a ServidorRevista started
 * before each test, reaching it from the fifth cell of the options panel and waiting until the
 * list holds four contests. Each test then follows one path: the detail with its rules dialog, a
 * contest with a body and no image, a failed reload, a recycled row offline, and the login and
 * entry flow. Results are read both from the screen and from what the server recorded. Stored
 * credentials live in the "usuario" shared preferences, which some tests seed and others inspect.
 */
package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelor.telva.dialog.LoadingDialog;
import com.lanrelor.telva.view.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorRevista;

/**
 * Concursos desde el panel de opciones: lista, detalle, login y participación.
 */
@RunWith(RobolectricTestRunner.class)
public class ConcursosTest {

	/**
	 * Kept so tests can make paths fail or break, and can read back the entries and requests the
	 * server received.
	 */
	private ServidorRevista servidor;
	private MainActivity main;

	@Before
	public void arrancar() throws Exception {
		// The server is started before the app, so the app's first feed download already reaches
		// it.
		servidor = Anfitrion.arrancarServidor();
		main = Anfitrion.arrancarApp();
	}

	/** Abre Concursos desde el panel de opciones y el concurso de la fila indicada. */
	private void abrirConcurso(int fila) throws Exception {
		Anfitrion.pulsarOpcion(main, R.id.cell_image_5);
		// The adapter also counts header and footer rows, so the contests are the count minus
		// both; waiting for exactly four means the feed has been parsed into the list.
		Anfitrion.esperar(() -> {
			ListView l = (ListView) main.findViewById(R.id.concursos_list);
			return l != null && l.getAdapter() != null
					&& l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount() == 4;
		}, 20000);
		ListView l = (ListView) main.findViewById(R.id.concursos_list);
		// Adapter positions include the headers, so contest row 0 comes after them; with one
		// header, fila 3 becomes position 4.
		int pos = l.getHeaderViewsCount() + fila;
		// The clicked view is built by the adapter itself, so the click does not depend on which
		// rows happen to be laid out on screen.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getAdapter().getItemId(pos));
		// The participate button only appears once the detail has opened, so it marks the end of
		// the navigation.
		Anfitrion.esperar(() -> main.findViewById(R.id.button_participa) != null, 5000);
	}

	private String texto(int id) {
		return Anfitrion.texto(main, id);
	}

	/**
	 * The tests seed the "user" and "pass" keys in this file and check the "user" key after a
	 * login.
	 */
	private SharedPreferences usuario() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("usuario", Context.MODE_PRIVATE);
	}

	@Test
	public void listaYDetalle() throws Exception {
		abrirConcurso(0);
		// The month name comes from the app's string resources, so the expected date follows
		// whatever locale the test runs in.
		assertEquals("10 " + main.getString(R.string.marzo) + " 2014", texto(R.id.concurso_detail_fecha));
		assertEquals("Gana un bolso de la nueva colección", texto(R.id.concurso_detail_title));
		main.findViewById(R.id.concurso_detail_bases).performClick();
		// A short wait lets the dialog opened by the click be shown before its message is read.
		Anfitrion.esperar(200);
		assertTrue(Anfitrion.mensajeDialogo().contains("Podrán participar las lectoras registradas"));
	}

	@Test
	public void concursoSinImagenNiBases() throws Exception {
		abrirConcurso(3);
		assertEquals("Entradas para el desfile de otoño", texto(R.id.concurso_detail_title));
		// The body is a ViewGroup whose first child carries the contest text here; trim ignores
		// whitespace around the feed text.
		TextView cuerpo = (TextView) ((ViewGroup) main.findViewById(R.id.concurso_detail_body)).getChildAt(0);
		assertEquals("Dos entradas dobles para la primera fila.", cuerpo.getText().toString().trim());
	}

	@Test
	public void recargaFallidaConLaListaEnPantalla() throws Exception {
		Anfitrion.pulsarOpcion(main, R.id.cell_image_5);
		Anfitrion.esperar(() -> main.findViewById(R.id.concursos_list) != null, 5000);
		PullToRefreshListView l = (PullToRefreshListView) main.findViewById(R.id.concursos_list);
		// Waiting for the single footer makes sure the list is fully built, with its reload row,
		// before the failure is set up.
		Anfitrion.esperar(() -> l.getAdapter() != null && l.getFooterViewsCount() == 1, 20000);
		// la lista bajada hasta su fila de recarga, con el servidor fallando
		servidor.fallar("/rss/concurso.xml");
		l.setSelection(0);
		// prepareForRefresh followed by onRefresh stands in for a pull gesture, so no touch events
		// are needed.
		l.prepareForRefresh();
		l.onRefresh();
		// The download error dialog shows that the failed reload has been handled.
		Anfitrion.esperarDialogo(main.getString(R.string.dialog_error_downloading_info));
		// Time is advanced so delayed list updates run; after them the old four rows and exactly
		// one footer must still be there, not cleared or duplicated.
		Anfitrion.pasar(1000);
		assertEquals(1, l.getFooterViewsCount());
		assertEquals(4, l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount());
	}

	/** El mismo diálogo de carga se muestra otra vez tras cerrarse. */
	@Test
	public void dialogoDeCargaOtraVez() {
		// The same instance is shown, dismissed and shown again; the second show must leave it
		// showing.
		LoadingDialog dialogo = new LoadingDialog(main);
		dialogo.show();
		dialogo.dismiss();
		dialogo.show();
		assertTrue(dialogo.isShowing());
	}

	@Test
	public void filaRecicladaSinConexion() throws Exception {
		// la imagen del hotel no llega, así que no queda guardada (ni la de otra prueba)
		ImageLoader.getInstance().clearDiscCache();
		// Only the second contest's image fails, so the first row can still load its own picture.
		servidor.fallar("/img/concurso_hotel.jpg");
		Anfitrion.pulsarOpcion(main, R.id.cell_image_5);
		Anfitrion.esperar(() -> {
			ListView l = (ListView) main.findViewById(R.id.concursos_list);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount() == 4;
		}, 20000);
		ListView l = (ListView) main.findViewById(R.id.concursos_list);
		// The first contest's row is built outside the list so the same view can be handed back
		// below as a recycled row.
		View fila = l.getAdapter().getView(l.getHeaderViewsCount(), null, l);
		ImageView imagen = (ImageView) fila.findViewById(R.id.concurso_list_item_image);
		// The first image has to arrive before going offline, so the view holds a drawable that
		// the next bind must clear.
		Anfitrion.esperar(() -> imagen.getDrawable() != null, 10000);

		Anfitrion.desconectar();
		// Passing the row as convertView makes the adapter rebind it for the second contest; that
		// image neither downloads nor sits in the disc cache, so the ImageView must end up empty
		// instead of keeping the first picture.
		l.getAdapter().getView(l.getHeaderViewsCount() + 1, fila, l);
		assertEquals("Un fin de semana en un hotel con encanto", Anfitrion.texto(fila, R.id.concurso_list_item_title));
		assertNull(imagen.getDrawable());
	}

	/** Rellena el formulario de acceso con esa contraseña y lo envía. */
	private void entrar(String clave) {
		((EditText) main.findViewById(R.id.et_usuario)).setText("lectora@correo.example");
		((EditText) main.findViewById(R.id.et_password)).setText(clave);
		// Only the click is done here; the answer arrives asynchronously, so callers wait for its
		// effect on screen.
		main.findViewById(R.id.button_login).performClick();
	}

	@Test
	public void loginErroneoYLuegoParticipa() throws Exception {
		abrirConcurso(1);
		// With no stored user, participating first opens the login form.
		main.findViewById(R.id.button_participa).performClick();
		Anfitrion.esperar(() -> main.findViewById(R.id.button_login) != null, 5000);
		entrar("otoño");
		// A wrong password shows the login error block, and nothing may be saved under "user".
		Anfitrion.esperar(() -> main.findViewById(R.id.login_error).getVisibility() == View.VISIBLE, 20000);
		assertEquals(main.getString(R.string.bad_password), texto(R.id.et_login_error));
		assertFalse(usuario().contains("user"));

		// The second attempt on the same form uses the accepted password; success stores the user
		// and sends the entry.
		entrar("primavera14");
		Anfitrion.esperarDialogo(main.getString(R.string.inscripcion_correcta));
		assertEquals("lectora@correo.example", usuario().getString("user", null));
		List<String[]> inscripciones = servidor.inscripciones();
		assertEquals(1, inscripciones.size());
		// The second field of the recorded entry must be the id of the contest opened from row 1.
		assertEquals("1202", inscripciones.get(0)[1]);
		// usuario y contraseña viajan cifrados
		assertTrue(servidor.peticiones().contains("POST https://app.revista.example/REVISTA/RegistroUnico/RegistroAplicacionMovil"));
		assertTrue(servidor.peticiones().contains("POST https://app2.revista.example/REVISTA/Concursos/Controlador"));
		// After the entry the detail is on screen again, with its participate button showing.
		assertTrue(main.findViewById(R.id.button_participa).isShown());
	}

	@Test
	public void loginConRespuestaIlegible() throws Exception {
		// romper makes the login endpoint answer with a body that cannot be read, which must end
		// in the generic login error, not the bad-password one.
		servidor.romper("/REVISTA/RegistroUnico/RegistroAplicacionMovil");
		abrirConcurso(1);
		main.findViewById(R.id.button_participa).performClick();
		Anfitrion.esperar(() -> main.findViewById(R.id.button_login) != null, 5000);
		entrar("primavera14");
		Anfitrion.esperar(() -> main.findViewById(R.id.login_error).getVisibility() == View.VISIBLE, 20000);
		assertEquals(main.getString(R.string.login_error), texto(R.id.et_login_error));
	}

	@Test
	public void inscripcionRechazada() throws Exception {
		// commit writes synchronously, so the app already finds the stored user when the detail
		// opens.
		usuario().edit().putString("user", "maria.garcia@correo.example").putString("pass", "rosa2014").commit();
		abrirConcurso(2);
		// With a stored user, participating sends the entry straight away, without the login form.
		main.findViewById(R.id.button_participa).performClick();
		Anfitrion.esperarDialogo(main.getString(R.string.inscripcion_correcta));
		Anfitrion.aceptarDialogo();
		// A second entry in the same contest must be refused, and the server keeps only the first.
		main.findViewById(R.id.button_participa).performClick();
		Anfitrion.esperarDialogo(main.getString(R.string.error_inscripcion));
		assertEquals(1, servidor.inscripciones().size());
	}
}
