package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.modelo.MenuObject;
import com.lanrelor.telva.parser.MenuParser;
import com.lanrelor.telva.parser.home.LeerHomeBlogs;
import com.lanrelor.telva.parser.home.LeerHomeCarrusel;
import com.lanrelor.telva.parser.home.LeerHomePublications;
import com.lanrelor.telva.parser.home.LeerHomeVideo;
import com.lanrelor.telva.services.LoginIntentService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorRevista;

/** Issue 7: the servers' stand-in answers the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

	private ServidorRevista servidor;

	@Before
	public void preparar() {
		servidor = ServidorRevista.arrancar();
		servidor.restablecer();
	}

	@Test
	public void portadaConLosParsersDeLaHome() throws Exception {
		String xml;
		try (InputStream in = new URL("http://www.revista.example/rss/c/portada_moviles.xml").openStream()) {
			xml = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		}
		assertEquals(4, LeerHomeCarrusel.parse(xml).size());
		assertEquals("Crema de calabaza con jengibre", LeerHomePublications.parse(xml, "Cocina").getTitle());
		assertEquals(3, LeerHomeBlogs.parse(xml).size());
		assertEquals("El making of de nuestra portada de marzo", LeerHomeVideo.parse(xml).getTitulo());
	}

	@Test
	public void menuPorHttps() throws Exception {
		List<MenuObject> menu = MenuParser.leerMenu();
		TreeSet<Integer> tipos = new TreeSet<Integer>();
		for (MenuObject m : menu) {
			tipos.add(m.getTipoSeccion());
		}
		assertEquals("[1, 2, 3, 4, 5, 6, 7]", tipos.toString());
		assertEquals("Belleza", menu.get(2).getTitulo());
		assertEquals(2, menu.get(2).getSubmenus().size());
		assertTrue(servidor.peticiones().contains("GET https://estaticos.revista.example/mobile/app/menu_revista_v2.xml"));
	}

	@Test
	public void loginConClaveBuenaYMala() {
		assertEquals("com.lanrelor.telva.LOGIN_VALIDO", entrar("lectora@correo.example", "primavera14"));
		assertEquals("com.lanrelor.telva.LOGIN_INVALIDO", entrar("lectora@correo.example", "rosa2014"));
	}

	private String entrar(String usuario, String clave) {
		final List<String> avisos = new ArrayList<String>();
		IntentFilter filtro = new IntentFilter("com.lanrelor.telva.LOGIN_VALIDO");
		filtro.addAction("com.lanrelor.telva.LOGIN_INVALIDO");
		filtro.addAction("com.lanrelor.telva.LOGIN_ERROR");
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				avisos.add(intent.getAction());
			}
		}, filtro);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginIntentService.class);
		intent.putExtra("user", usuario);
		intent.putExtra("pass", clave);
		Robolectric.buildIntentService(LoginIntentService.class, intent).create().handleIntent().destroy();
		Anfitrion.ejecutarServicios();
		assertEquals(1, avisos.size());
		return avisos.get(0);
	}
}
