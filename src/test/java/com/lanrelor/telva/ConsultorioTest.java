/*
 * Exercises the Consultorio screens of MainActivity under Robolectric with a freshly started
 * ServidorRevista, reaching them from the fourth cell of the options panel. Fragments are found by
 * their simple class name used as a tag, and they count only while visible. Every wait polls its
 * condition for up to twenty seconds. The tests walk the list, a detail and its link, the offline
 * toast, a login followed by a sent question, and the form's refusals, checking what the server
 * recorded through ServidorRevista.arrancar().
 */
package com.lanrelor.telva;

import static com.lanrelor.telva.Anfitrion.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrelor.telva.fragment.ConsultorioDetailFragment;
import com.lanrelor.telva.fragment.ConsultorioFragment;
import com.lanrelor.telva.fragment.EscribirConsultaFragment;
import com.lanrelor.telva.fragment.HomeFragment;
import com.lanrelor.telva.fragment.LoginFragment;
import com.lanrelor.telva.fragment.PreguntaEnviadaFragment;
import com.lanrelor.telva.fragment.WebViewFragment;
import com.lanrelor.telva.view.PullToRefreshListView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorRevista;

/**
 * Consultorio from the options panel: the list and a detail, writing a question after a login and
 * the form's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultorioTest {

	/**
	 * Counting requests to this feed path shows that a refresh really reached the server.
	 */
	private static final String CONSULTORIOS = "/rss/consultorios.xml";

	private MainActivity main;

	@Before
	public void arrancar() throws Exception {
		Anfitrion.arrancarServidor();
		main = Anfitrion.arrancarApp();
	}

	@Test
	public void listaYDetalle() throws Exception {
		Anfitrion.pulsarOpcion(main, R.id.cell_image_4);
		// The list is looked up inside the ConsultorioFragment's own view, once that fragment is
		// visible.
		final PullToRefreshListView lista = esperarVista(ConsultorioFragment.class, R.id.consultorio_list);
		esperar(() -> lista.getAdapter() != null
				&& lista.getAdapter().getCount() - lista.getHeaderViewsCount() - lista.getFooterViewsCount() == 4);
		assertEquals(View.VISIBLE, main.findViewById(R.id.action_consultorio).getVisibility());
		// Adapter positions include the headers, so the second question in the feed sits at
		// cabeceras + 1.
		int cabeceras = lista.getHeaderViewsCount();
		View fila = lista.getAdapter().getView(cabeceras + 1, null, lista);
		assertEquals("Lunes, 03 Mar 2014", texto(fila, R.id.fecha_consulta));
		assertEquals("¿Cómo combino una falda midi plisada?", texto(fila, R.id.texto_consulta));

		// pull-to-refresh reloads the feed
		int antes = Anfitrion.peticiones(CONSULTORIOS);
		lista.prepareForRefresh();
		lista.onRefresh();
		esperar(() -> Anfitrion.peticiones(CONSULTORIOS) > antes);

		// a detail with no question goes back to the list
		main.onClickConsultorioItem(null);
		Anfitrion.esperar(500);
		assertNotNull(visible(ConsultorioFragment.class));

		// The row view built above serves as the clicked view; the id argument is not checked, so
		// 0 is enough.
		lista.performItemClick(fila, cabeceras + 1, 0);
		TextView respuesta = esperarVista(ConsultorioDetailFragment.class, R.id.respuesta_consulta);
		TextView pregunta = (TextView) main.findViewById(R.id.pregunta_consulta);
		// The detail's question text is the date and the question joined by a blank line.
		assertEquals("Lunes, 03 Mar 2014\n\n¿Cómo combino una falda midi plisada?", pregunta.getText().toString());
		assertTrue(respuesta.getText().toString().startsWith("Con jersey fino"));
		Spanned texto = (Spanned) respuesta.getText();
		// Adding one puts the offset inside the link text, so getSpans at that single position
		// returns the link's ClickableSpan.
		int enlace = texto.toString().indexOf("http://www.revista.example/moda/") + 1;
		// Following the link must open the WebViewFragment inside the app.
		texto.getSpans(enlace, enlace, ClickableSpan.class)[0].onClick(respuesta);
		Anfitrion.esperar(200);
		assertNotNull(visible(WebViewFragment.class));

		// offline the write button asks to connect first
		Anfitrion.desconectar();
		main.findViewById(R.id.action_consultorio).performClick();
		// Offline, the write button only shows a toast and does not open the login form.
		assertEquals(main.getString(R.string.conectate_para_escribir), ShadowToast.getTextOfLatestToast());
		assertNull(visible(LoginFragment.class));
	}

	@Test
	@Config(qualifiers = "h640dp")
	public void listaCortaRecargada() throws Exception {
		// on a phone one filler footer fills the room the four questions leave, reload after reload
		Anfitrion.pulsarOpcion(main, R.id.cell_image_4);
		final PullToRefreshListView lista = esperarVista(ConsultorioFragment.class, R.id.consultorio_list);
		// The list is only checked once it has its single filler footer.
		esperar(() -> lista.getAdapter() != null && lista.getFooterViewsCount() == 1);
		int antes = Anfitrion.peticiones(CONSULTORIOS);
		lista.prepareForRefresh();
		lista.onRefresh();
		esperar(() -> Anfitrion.peticiones(CONSULTORIOS) > antes);
		// Extra time lets the list rebuild after the reload; it must still have exactly one
		// footer, neither none nor two.
		Anfitrion.esperar(500);
		assertEquals(1, lista.getFooterViewsCount());
	}

	@Test
	public void preguntaTrasLogin() throws Exception {
		Anfitrion.pulsarOpcion(main, R.id.cell_image_4);
		esperarVista(ConsultorioFragment.class, R.id.consultorio_list);
		// With no stored user, the write button leads to the login form first.
		main.findViewById(R.id.action_consultorio).performClick();
		EditText usuario = esperarVista(LoginFragment.class, R.id.et_usuario);
		usuario.setText("lectora@correo.example");
		((EditText) main.findViewById(R.id.et_password)).setText("primavera14");
		main.findViewById(R.id.button_login).performClick();
		// After a good login the write form opens directly.
		esperarVista(EscribirConsultaFragment.class, R.id.et_consulta);

		rellenar("Pelo seco", "¿Qué mascarilla me recomendáis?");
		// the rules open in a dialog
		TextView normas = (TextView) main.findViewById(R.id.tv_ver_normas);
		Spanned spanned = (Spanned) normas.getText();
		// Adding one lands inside "las normas", the text that carries the rules link.
		int pos = spanned.toString().indexOf("las normas") + 1;
		spanned.getSpans(pos, pos, ClickableSpan.class)[0].onClick(normas);
		assertTrue(Anfitrion.mensajeDialogo().startsWith("Las consultas serán revisadas"));
		// The rules dialog is closed so the send click below reaches the form.
		ShadowDialog.getLatestDialog().dismiss();

		// The send button only becomes visible once the server's answer has been shown.
		main.findViewById(R.id.button_enviar_consulta).performClick();
		final TextView volver = esperarVista(PreguntaEnviadaFragment.class, R.id.bt_volver_tras_pregunta);
		esperar(() -> volver.getVisibility() == View.VISIBLE);
		assertTrue(texto(main, R.id.tv_pregunta_enviada).contains("correctamente"));
		// Exactly one question was recorded; its fields below are the ones the form sent.
		assertEquals(1, ServidorRevista.arrancar().preguntas().size());
		Map<String, String> p = ServidorRevista.arrancar().preguntas().get(0);
		assertEquals("6", p.get("canal"));
		assertEquals("lectora@correo.example", p.get("usuario"));
		assertEquals("Pelo seco", p.get("titulopreg"));
		assertEquals("¿Qué mascarilla me recomendáis?", p.get("pregunta"));
		// user and password travel encrypted
		assertTrue(ServidorRevista.arrancar().peticiones().contains("POST https://www.revista.example/REVISTA/RegistroUnico/ControladorLoginUsuario"));

		// another screen and back: the answer is still shown
		Anfitrion.pulsarMenu(main, "Apps destacadas");
		main.onBackPressed();
		final TextView otra = esperarVista(PreguntaEnviadaFragment.class, R.id.bt_volver_tras_pregunta);
		assertEquals(View.VISIBLE, otra.getVisibility());
		assertTrue(texto(main, R.id.tv_pregunta_enviada).contains("correctamente"));
		// After a successful question, the back button leads to the home screen.
		otra.performClick();
		Anfitrion.esperar(200);
		assertNotNull(visible(HomeFragment.class));
	}

	@Test
	public void formularioRechazado() throws Exception {
		// a stored user whose password the server no longer takes
		main.getSharedPreferences("usuario", Context.MODE_PRIVATE).edit()
				.putString("user", "lectora@correo.example").putString("pass", "vieja").commit();
		Anfitrion.pulsarOpcion(main, R.id.cell_image_4);
		esperarVista(ConsultorioFragment.class, R.id.consultorio_list);
		// With a stored user, the write button opens the form directly, even though that password
		// is stale.
		main.findViewById(R.id.action_consultorio).performClick();
		EditText consulta = esperarVista(EscribirConsultaFragment.class, R.id.et_consulta);

		// The rules box is checked first: an untouched form only gets the rules toast.
		main.findViewById(R.id.button_enviar_consulta).performClick();
		assertEquals(main.getString(R.string.normas_no_aceptadas), ShadowToast.getTextOfLatestToast());
		// With the rules ticked but an empty question, the field shows an error and the sent
		// screen never opens.
		rellenar("Pelo seco", "");
		main.findViewById(R.id.button_enviar_consulta).performClick();
		assertEquals(main.getString(R.string.pregunta_vacia), consulta.getError().toString());
		Anfitrion.esperar(200);
		assertNull(visible(PreguntaEnviadaFragment.class));

		// A valid form now reaches the server, which refuses the stale password; the sent screen
		// shows the error text and nothing is recorded.
		consulta.setText("¿Y el pelo graso?");
		main.findViewById(R.id.button_enviar_consulta).performClick();
		final TextView volver = esperarVista(PreguntaEnviadaFragment.class, R.id.bt_volver_tras_pregunta);
		esperar(() -> volver.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.pregunta_error), texto(main, R.id.tv_pregunta_enviada));
		assertTrue(ServidorRevista.arrancar().preguntas().isEmpty());
		// After a failure the back button returns to the form rather than to the home screen.
		volver.performClick();
		Anfitrion.esperar(200);
		assertNotNull(visible(EscribirConsultaFragment.class));
	}

	/** Picks Belleza, writes title and question and ticks the rules box. */
	private void rellenar(String titulo, String pregunta) throws Exception {
		// The category is picked by opening the chooser and then tapping Belleza.
		main.findViewById(R.id.escoge_categoria).performClick();
		main.findViewById(R.id.categoria_belleza).performClick();
		((EditText) main.findViewById(R.id.et_titulo_consulta)).setText(titulo);
		((EditText) main.findViewById(R.id.et_consulta)).setText(pregunta);
		((CheckBox) main.findViewById(R.id.acepto_normas)).setChecked(true);
	}

	/**
	 * Returns null both when no fragment has that tag and when it is hidden, so callers can simply
	 * wait for a non-null result.
	 */
	private Fragment visible(Class<? extends Fragment> clase) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(clase.getSimpleName());
		return f != null && f.isVisible() ? f : null;
	}

	@SuppressWarnings("unchecked")
	private <V extends View> V esperarVista(final Class<? extends Fragment> clase, int id) throws Exception {
		esperar(() -> visible(clase) != null);
		return (V) visible(clase).getView().findViewById(id);
	}

	/**
	 * One twenty-second timeout serves for every wait in this class.
	 */
	private static void esperar(Callable<Boolean> condicion) throws Exception {
		Anfitrion.esperar(condicion, 20000);
	}
}
