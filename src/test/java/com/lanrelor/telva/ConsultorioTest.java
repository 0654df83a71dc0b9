package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorRevista;

/**
 * Consultorio from the options panel: the list and a detail, writing a question after a login and
 * the form's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultorioTest {

	private MainActivity main;

	@Before
	public void arrancar() throws Exception {
		Anfitrion.arrancarServidor();
		ServidorRevista.arrancar().restablecer();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Anfitrion.esperar(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return splash.isFinishing();
			}
		}, 60000);
		main = Anfitrion.abrirSiguiente(MainActivity.class);
	}

	@Test
	public void listaYDetalle() throws Exception {
		main.findViewById(R.id.action_options).performClick();
		main.findViewById(R.id.cell_image_4).performClick();
		final PullToRefreshListView lista = esperarVista(ConsultorioFragment.class, R.id.consultorio_list);
		esperar(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lista.getAdapter() != null
						&& lista.getAdapter().getCount() - lista.getHeaderViewsCount() - lista.getFooterViewsCount() == 4;
			}
		});
		assertEquals(View.VISIBLE, main.findViewById(R.id.action_consultorio).getVisibility());
		int cabeceras = lista.getHeaderViewsCount();
		View fila = lista.getAdapter().getView(cabeceras + 1, null, lista);
		assertEquals("Lunes, 03 Mar 2014", ((TextView) fila.findViewById(R.id.fecha_consulta)).getText().toString());
		assertEquals("¿Cómo combino una falda midi plisada?", ((TextView) fila.findViewById(R.id.texto_consulta)).getText().toString());

		// pull-to-refresh reloads the feed
		int antes = peticionesConsultorio();
		lista.prepareForRefresh();
		lista.onRefresh();
		esperar(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return peticionesConsultorio() > antes;
			}
		});

		lista.performItemClick(fila, cabeceras + 1, 0);
		TextView respuesta = esperarVista(ConsultorioDetailFragment.class, R.id.respuesta_consulta);
		TextView pregunta = (TextView) main.findViewById(R.id.pregunta_consulta);
		assertEquals("Lunes, 03 Mar 2014\n\n¿Cómo combino una falda midi plisada?", pregunta.getText().toString());
		assertTrue(respuesta.getText().toString().startsWith("Con jersey fino"));
		Spanned texto = (Spanned) respuesta.getText();
		int enlace = texto.toString().indexOf("http://www.revista.example/moda/") + 1;
		texto.getSpans(enlace, enlace, ClickableSpan.class)[0].onClick(respuesta);
		Anfitrion.esperar(200);
		assertNotNull(visible(WebViewFragment.class));

		// offline the write button asks to connect first
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.findViewById(R.id.action_consultorio).performClick();
		assertEquals(main.getString(R.string.conectate_para_escribir), ShadowToast.getTextOfLatestToast());
		assertNull(visible(LoginFragment.class));
	}

	@Test
	public void preguntaTrasLogin() throws Exception {
		main.findViewById(R.id.action_options).performClick();
		main.findViewById(R.id.cell_image_4).performClick();
		esperarVista(ConsultorioFragment.class, R.id.consultorio_list);
		main.findViewById(R.id.action_consultorio).performClick();
		EditText usuario = esperarVista(LoginFragment.class, R.id.et_usuario);
		usuario.setText("lectora@correo.example");
		((EditText) main.findViewById(R.id.et_password)).setText("primavera14");
		main.findViewById(R.id.button_login).performClick();
		esperarVista(EscribirConsultaFragment.class, R.id.et_consulta);

		rellenar("Pelo seco", "¿Qué mascarilla me recomendáis?");
		// the rules open in a dialog
		TextView normas = (TextView) main.findViewById(R.id.tv_ver_normas);
		Spanned spanned = (Spanned) normas.getText();
		int pos = spanned.toString().indexOf("las normas") + 1;
		spanned.getSpans(pos, pos, ClickableSpan.class)[0].onClick(normas);
		TextView mensaje = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
		assertTrue(mensaje.getText().toString().startsWith("Las consultas serán revisadas"));
		ShadowDialog.getLatestDialog().dismiss();

		main.findViewById(R.id.button_enviar_consulta).performClick();
		final TextView volver = esperarVista(PreguntaEnviadaFragment.class, R.id.bt_volver_tras_pregunta);
		esperar(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return volver.getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(((TextView) main.findViewById(R.id.tv_pregunta_enviada)).getText().toString().contains("correctamente"));
		assertEquals(1, ServidorRevista.arrancar().preguntas().size());
		Map<String, String> p = ServidorRevista.arrancar().preguntas().get(0);
		assertEquals("6", p.get("canal"));
		assertEquals("lectora@correo.example", p.get("usuario"));
		assertEquals("Pelo seco", p.get("titulopreg"));
		assertEquals("¿Qué mascarilla me recomendáis?", p.get("pregunta"));

		volver.performClick();
		Anfitrion.esperar(200);
		assertNotNull(visible(HomeFragment.class));
	}

	@Test
	public void formularioRechazado() throws Exception {
		// a stored user whose password the server no longer takes
		main.getSharedPreferences("usuario", Context.MODE_PRIVATE).edit()
				.putString("user", "lectora@correo.example").putString("pass", "vieja").commit();
		main.findViewById(R.id.action_options).performClick();
		main.findViewById(R.id.cell_image_4).performClick();
		esperarVista(ConsultorioFragment.class, R.id.consultorio_list);
		main.findViewById(R.id.action_consultorio).performClick();
		EditText consulta = esperarVista(EscribirConsultaFragment.class, R.id.et_consulta);

		main.findViewById(R.id.button_enviar_consulta).performClick();
		assertEquals(main.getString(R.string.normas_no_aceptadas), ShadowToast.getTextOfLatestToast());
		rellenar("Pelo seco", "");
		main.findViewById(R.id.button_enviar_consulta).performClick();
		assertEquals(main.getString(R.string.pregunta_vacia), consulta.getError().toString());
		Anfitrion.esperar(200);
		assertNull(visible(PreguntaEnviadaFragment.class));

		consulta.setText("¿Y el pelo graso?");
		main.findViewById(R.id.button_enviar_consulta).performClick();
		final TextView volver = esperarVista(PreguntaEnviadaFragment.class, R.id.bt_volver_tras_pregunta);
		esperar(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return volver.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(main.getString(R.string.pregunta_error), ((TextView) main.findViewById(R.id.tv_pregunta_enviada)).getText().toString());
		assertTrue(ServidorRevista.arrancar().preguntas().isEmpty());
		volver.performClick();
		Anfitrion.esperar(200);
		assertNotNull(visible(EscribirConsultaFragment.class));
	}

	/** Picks Belleza, writes title and question and ticks the rules box. */
	private void rellenar(String titulo, String pregunta) throws Exception {
		main.findViewById(R.id.escoge_categoria).performClick();
		main.findViewById(R.id.categoria_belleza).performClick();
		((EditText) main.findViewById(R.id.et_titulo_consulta)).setText(titulo);
		((EditText) main.findViewById(R.id.et_consulta)).setText(pregunta);
		((CheckBox) main.findViewById(R.id.acepto_normas)).setChecked(true);
	}

	private int peticionesConsultorio() {
		int n = 0;
		for (String p : ServidorRevista.arrancar().peticiones()) {
			if (p.endsWith("/rss/consultorios.xml")) {
				n++;
			}
		}
		return n;
	}

	private Fragment visible(Class<? extends Fragment> clase) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(clase.getSimpleName());
		return f != null && f.isVisible() ? f : null;
	}

	@SuppressWarnings("unchecked")
	private <V extends View> V esperarVista(final Class<? extends Fragment> clase, int id) throws Exception {
		esperar(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return visible(clase) != null;
			}
		});
		return (V) visible(clase).getView().findViewById(id);
	}

	private static void esperar(Callable<Boolean> condicion) throws Exception {
		Anfitrion.esperar(condicion, 20000);
	}
}
