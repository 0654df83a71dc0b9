/*
 * Checks that model objects survive being stored and passed. A BlogPost holding one description
 * piece of each type is saved as a favourite through GestorDB and read back, then written to a
 * Parcel and read again, and comprobar compares each copy field by field against the original. A
 * second test checks that two Canal objects with the same XML url and different names count as one
 * in a HashSet.
 */
package com.lanrelor.telva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Enlace;
import com.lanrelor.telva.modelo.Favorito;
import com.lanrelor.telva.modelo.Imagen;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.telva.modelo.Video;
import com.lanrelor.telva.modelo.YoutubeVideo;
import com.lanrelor.telva.modelo.multimedia.Canal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric, which supplies a working SQLite database for GestorDB and a working
 * Parcel without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelosTest {

	/** Un artículo de blog con una pieza de cada tipo vuelve entero de la base de datos y de un Parcel. */
	@Test
	public void articuloConTodasLasPiezas() {
		// The order matters: comprobar expects Texto, Enlace, Imagen, Video and YoutubeVideo back
		// at these same indexes.
		List<ObjetoDescripcion> piezas = Arrays.<ObjetoDescripcion>asList(new Texto("<p>Hola</p>"),
				new Enlace("http://www.revista.example/moda/a.html", "moda", 1), new Imagen("http://estaticos.revista.example/img/a.jpg"),
				new Video("http://estaticos.revista.example/video/v.mp4", "http://estaticos.revista.example/img/v.jpg"),
				new YoutubeVideo("http://www.youtube.com/watch?v=abc", "http://img.youtube.com/vi/abc/0.jpg"));
		BlogPost post = new BlogPost("Blog", "Título", "http://estaticos.revista.example/blogs/b/rss/index.xml",
				"http://www.revista.example/blogs/b/1.html", "07 marzo 2014", piezas, 7);

		GestorDB gestor = GestorDB.getInstance(RuntimeEnvironment.getApplication());
		gestor.insertFavorito(post);
		// Entry 0 is taken as the saved post, so the favourites must hold nothing else when the
		// test starts.
		Favorito guardado = gestor.getAllFavorites().get(0);
		comprobar(post, (BlogPost) guardado);

		Parcel parcel = Parcel.obtain();
		// writeParcelable records the class, so readParcelable needs a class loader that can find
		// BlogPost; setDataPosition(0) rewinds before reading.
		parcel.writeParcelable(post, 0);
		parcel.setDataPosition(0);
		BlogPost leido = parcel.readParcelable(BlogPost.class.getClassLoader());
		parcel.recycle();
		comprobar(post, leido);
	}

	/** Dos canales con el mismo XML son uno solo también en un conjunto. */
	@Test
	public void canalesConElMismoXml() {
		String xml = "http://www.revista.example/consolamultimedia/galerias_moda.xml";
		// The second name differs but the XML url is the same, so the set keeps one; contains with
		// a new instance shows that equality and hashing do not depend on identity.
		Set<Canal> canales = new HashSet<>(Arrays.asList(new Canal("Moda", xml), new Canal("Moda y tendencias", xml)));
		assertEquals(1, canales.size());
		assertTrue(canales.contains(new Canal("Moda", xml)));
	}

	private static void comprobar(BlogPost esperado, BlogPost post) {
		assertEquals(esperado.getTitle(), post.getTitle());
		assertEquals(esperado.getBlogTitle(), post.getBlogTitle());
		assertEquals(esperado.getParentLink(), post.getParentLink());
		assertEquals(esperado.getGuid(), post.getGuid());
		List<ObjetoDescripcion> piezas = post.getDescripcion();
		assertEquals(5, piezas.size());
		for (int i = 0; i < piezas.size(); i++) {
			// Classes are compared first, so a wrong type fails as an assertion and not as a
			// ClassCastException in the casts below.
			assertEquals(esperado.getDescripcion().get(i).getClass(), piezas.get(i).getClass());
		}
		assertEquals("<p>Hola</p>", ((Texto) piezas.get(0)).getTexto());
		Enlace enlace = (Enlace) piezas.get(1);
		assertEquals("http://www.revista.example/moda/a.html", enlace.getUrl());
		assertEquals("moda", enlace.getTexto());
		assertEquals(1, enlace.getTipo());
		assertEquals("http://estaticos.revista.example/img/a.jpg", ((Imagen) piezas.get(2)).getSrc());
		assertEquals("http://estaticos.revista.example/video/v.mp4", ((Video) piezas.get(3)).getUrlVideo());
		assertEquals("http://estaticos.revista.example/img/v.jpg", ((Video) piezas.get(3)).getImagePreview());
		// The YoutubeVideo is read through the Video getters, so its cast to Video has to succeed.
		assertEquals("http://www.youtube.com/watch?v=abc", ((Video) piezas.get(4)).getUrlVideo());
		assertEquals("http://img.youtube.com/vi/abc/0.jpg", ((Video) piezas.get(4)).getImagePreview());
	}
}
