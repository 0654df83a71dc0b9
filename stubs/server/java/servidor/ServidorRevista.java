// Stand-in for the magazine's web servers, which cannot be reached: it answers, on this machine,
// the URLs that the app names (hosts *.revista.example and *.magazine.example, sent here by
// stubs/server/hosts), serving the feeds of stubs/server/data and doing the work of the forms.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Servidor de pruebas: HTTP en 127.0.0.1:80 y HTTPS en 127.0.0.1:443. Los datos se leen de
 * stubs/server/data (relativo al directorio de trabajo). Las dos familias de nombres
 * (*.revista.example y *.magazine.example) reciben las mismas respuestas.
 */
public class ServidorRevista {

	private static final String DIR = "stubs/server";
	private static final String CLAVE_ALMACEN = "revista";
	private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
			"www.revista.example", "estaticos.revista.example", "static.revista.example", "app.revista.example", "app2.revista.example",
			"www.magazine.example", "estaticos.magazine.example", "static.magazine.example", "app.magazine.example", "app2.magazine.example"));
	// categorias del consultorio: Moda, Alimentacion y Belleza
	private static final Set<String> CANALES_CONSULTORIO = new HashSet<>(Arrays.asList("2", "5", "6"));

	private static ServidorRevista instancia;
	// Cada sandbox de Robolectric carga su propia copia de esta clase; los servidores que tienen
	// los puertos se guardan en la JVM, para que la copia que arranca se los quite a la anterior.
	private static final String PUERTOS = "servidor.revista.puertos";
	private Object[] puertos;

	private final File datos = new File(DIR, "data");
	private final Map<String, String> usuarios = new HashMap<>();
	private final Map<String, List<String[]>> comentarios = new HashMap<>();
	private final Map<String, String> titulos = new HashMap<>();
	private final Set<String> fallos = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> rotos = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, String> variantes = Collections.synchronizedMap(new HashMap<String, String>());
	private final List<String[]> inscripciones = Collections.synchronizedList(new ArrayList<String[]>());
	private final List<Map<String, String>> preguntas = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final List<String> peticiones = Collections.synchronizedList(new ArrayList<String>());
	private volatile CountDownLatch espera = new CountDownLatch(0);

	private ServidorRevista() {
	}

	/**
	 * Arranca el servidor (una vez por JVM y sandbox de Robolectric) y devuelve la instancia.
	 */
	public static synchronized ServidorRevista arrancar() {
		if (instancia == null || System.getProperties().get(PUERTOS) != instancia.puertos) {
			ServidorRevista servidor = new ServidorRevista();
			try {
				servidor.cargarDatos();
				servidor.iniciar();
			} catch (IOException e) {
				throw new UncheckedIOException("No se pudo arrancar el servidor de pruebas", e);
			} catch (Exception e) {
				throw new IllegalStateException("No se pudo arrancar el servidor de pruebas", e);
			}
			instancia = servidor;
		}
		return instancia;
	}

	public static void main(String[] args) throws InterruptedException {
		arrancar();
		System.out.println("Servidor de pruebas escuchando en 127.0.0.1:80 y 127.0.0.1:443");
		Thread.currentThread().join();
	}

	/** Hace que la ruta (sin query, p. ej. "/rss/c/portada_moviles.xml") responda 500 en todos los hosts. */
	public void fallar(String ruta) {
		fallos.add(ruta);
	}

	/** Hace que la ruta responda 200 con un XML cortado a medias (un feed roto). */
	public void romper(String ruta) {
		rotos.add(ruta);
	}

	/** Hace que la ruta responda con otro fichero de data (p. ej. "/mobile/app/menu_pegado.xml"). */
	public void variante(String ruta, String fichero) {
		variantes.put(ruta, fichero);
	}

	/** Deja las peticiones sin respuesta hasta soltar() (una carga que sigue a medias). */
	public void retener() {
		espera = new CountDownLatch(1);
	}

	public void soltar() {
		espera.countDown();
	}

	/** Quita los fallos y las variantes y olvida las inscripciones, preguntas y peticiones recibidas. */
	public void restablecer() {
		espera.countDown();
		fallos.clear();
		rotos.clear();
		variantes.clear();
		inscripciones.clear();
		preguntas.clear();
		peticiones.clear();
	}

	/** Inscripciones aceptadas: {email, codigo del concurso}. */
	public List<String[]> inscripciones() {
		synchronized (inscripciones) {
			return new ArrayList<>(inscripciones);
		}
	}

	/** Preguntas aceptadas: claves canal, usuario, titulopreg, pregunta. */
	public List<Map<String, String>> preguntas() {
		synchronized (preguntas) {
			return new ArrayList<>(preguntas);
		}
	}

	/** Peticiones recibidas, como "GET http://www.revista.example/rss/c/portada_moviles.xml". */
	public List<String> peticiones() {
		synchronized (peticiones) {
			return new ArrayList<>(peticiones);
		}
	}

	// ------------------------------------------------------------------ arranque

	private void cargarDatos() throws IOException {
		for (String linea : Files.readAllLines(new File(datos, "usuarios.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] partes = linea.trim().split("\\s+");
			if (partes.length == 2 && !linea.startsWith("#")) {
				usuarios.put(partes[0], partes[1]);
			}
		}
		for (String linea : Files.readAllLines(new File(datos, "comentarios.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] partes = linea.split("\\|", 3);
			if (partes.length == 3 && !linea.startsWith("#")) {
				comentarios.computeIfAbsent(partes[0], k -> new ArrayList<String[]>()).add(new String[] {partes[1], partes[2]});
			}
		}
		indexarTitulos(datos);
	}

	// titulo de cada enlace de los feeds, para las paginas web de los articulos
	private void indexarTitulos(File dir) throws IOException {
		File[] ficheros = dir.listFiles();
		if (ficheros == null) {
			return;
		}
		Pattern item = Pattern.compile("<item>(.*?)</item>", Pattern.DOTALL);
		Pattern titulo = Pattern.compile("<title>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</title>", Pattern.DOTALL);
		Pattern enlace = Pattern.compile("<link>(.*?)</link>");
		for (File f : ficheros) {
			if (f.isDirectory()) {
				indexarTitulos(f);
			} else if (f.getName().endsWith(".xml")) {
				Matcher m = item.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				while (m.find()) {
					Matcher t = titulo.matcher(m.group(1));
					Matcher l = enlace.matcher(m.group(1));
					if (t.find() && l.find()) {
						titulos.put(quitarHost(l.group(1).trim()), t.group(1).trim());
					}
				}
			}
		}
	}

	private void iniciar() throws Exception {
		Object[] anteriores = (Object[]) System.getProperties().get(PUERTOS);
		if (anteriores != null) {
			for (Object anterior : anteriores) {
				((HttpServer) anterior).stop(0);
			}
		}
		ExecutorService hilos = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "servidor-revista");
			t.setDaemon(true);
			return t;
		});
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", ex -> atender(ex, "http"));
		http.setExecutor(hilos);

		KeyStore almacen = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(new File(DIR, "servidor.jks"))) {
			almacen.load(in, CLAVE_ALMACEN.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(almacen, CLAVE_ALMACEN.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", ex -> atender(ex, "https"));
		https.setExecutor(hilos);

		// El hilo que llama a start() pasa su condicion de daemon al hilo del servidor, que asi no
		// retiene la JVM al terminar las pruebas.
		Thread arranque = new Thread(() -> {
			http.start();
			https.start();
		});
		arranque.setDaemon(true);
		arranque.start();
		arranque.join();
		puertos = new Object[] {http, https};
		System.getProperties().put(PUERTOS, puertos);
	}

	// ------------------------------------------------------------------ peticiones

	private void atender(HttpExchange ex, String esquema) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.toLowerCase().replaceFirst(":\\d+$", "");
			String ruta = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String metodo = ex.getRequestMethod();
			espera.await();
			peticiones.add(metodo + " " + esquema + "://" + host + ex.getRequestURI().getRawPath() + (query != null ? "?" + query : ""));

			if (!HOSTS.contains(host)) {
				texto(ex, 404, "text/plain", "Host desconocido");
				return;
			}
			// mismos datos para las dos familias de nombres
			String normal = ruta.replace("/MAGAZINE/", "/REVISTA/").replace("menu_magazine_v2.xml", "menu_revista_v2.xml")
					.replace("todo-magazine.xml", "todo-revista.xml");
			if (fallos.contains(ruta) || fallos.contains(normal)) {
				texto(ex, 500, "text/plain", "Error interno");
				return;
			}
			if (rotos.contains(ruta) || rotos.contains(normal)) {
				texto(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><item><title>Cort");
				return;
			}
			normal = variantes.getOrDefault(normal, normal);
			String servicio = host.substring(0, host.indexOf('.'));
			Map<String, String> parametros = parametros(query, StandardCharsets.UTF_8);

			if (normal.equals("/REVISTA/RegistroUnico/RegistroAplicacionMovil") && servicio.equals("app")) {
				if (soloPost(ex)) {
					login(ex, formulario(ex));
				}
			} else if (normal.equals("/REVISTA/Concursos/Controlador") && servicio.equals("app2")) {
				if (soloPost(ex)) {
					inscripcion(ex, formulario(ex));
				}
			} else if (normal.equals("/REVISTA/RegistroUnico/ControladorLoginUsuario") && servicio.equals("www")) {
				if (soloPost(ex)) {
					pregunta(ex, formulario(ex));
				}
			} else if (normal.equals("/movil/numero_comentarios.html")) {
				texto(ex, 200, "text/plain", String.valueOf(comentariosDe(claveNoticia(parametros)).size()));
			} else if (normal.equals("/movil/numero_comentarios_blogs.html")) {
				texto(ex, 200, "text/plain", String.valueOf(comentariosDe(claveBlog(parametros)).size()));
			} else if (normal.equals("/movil/comentarios.html")) {
				paginaComentarios(ex, claveNoticia(parametros), quitarHost(valor(parametros, "noticia")));
			} else if (normal.equals("/movil/comentarios_blogs.html")) {
				paginaComentarios(ex, claveBlog(parametros), quitarHost(valor(parametros, "noticia")));
			} else if (normal.startsWith("/img/")) {
				fichero(ex, imagen(normal.substring("/img/".length())));
			} else if (normal.startsWith("/video/")) {
				fichero(ex, new File(datos, "video/video.mp4"));
			} else {
				File f = new File(datos, normal);
				boolean interno = normal.contains("..") || normal.lastIndexOf('/') == 0;
				if (!interno && f.isFile()) {
					fichero(ex, f);
				} else if (servicio.equals("www") && (normal.endsWith(".html") || normal.endsWith("/"))) {
					paginaWeb(ex, normal);
				} else {
					texto(ex, 404, "text/plain", "No encontrado");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				texto(ex, 500, "text/plain", "Error interno");
			} catch (IOException ignorada) {
				// la respuesta ya estaba empezada
			}
		} finally {
			ex.close();
		}
	}

	private boolean soloPost(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			ex.getResponseHeaders().set("Allow", "POST");
			texto(ex, 405, "text/plain", "Solo POST");
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ formularios

	private void login(HttpExchange ex, Map<String, String> f) throws IOException {
		if (!"1366".equals(f.get("servicio"))) {
			texto(ex, 400, "text/plain", "Servicio desconocido");
			return;
		}
		int valido = usuarioValido(f.get("email"), f.get("contrasena")) ? 1 : 0;
		xml(ex, "<respuesta><valido>" + valido + "</valido></respuesta>");
	}

	private void inscripcion(HttpExchange ex, Map<String, String> f) throws IOException {
		String error = null;
		String email = f.get("email");
		String codigo = f.get("servicio");
		if (!"4".equals(f.get("opcion"))) {
			error = "Opción desconocida";
		} else if (!usuarioValido(email, f.get("contrasena"))) {
			error = "Usuario o contraseña incorrectos";
		} else if (codigo == null || !codigosConcursos().contains(codigo)) {
			error = "El concurso no existe";
		} else {
			synchronized (inscripciones) {
				for (String[] i : inscripciones) {
					if (i[0].equals(email) && i[1].equals(codigo)) {
						error = "Ya estás inscrita en este concurso";
					}
				}
				if (error == null) {
					inscripciones.add(new String[] {email, codigo});
				}
			}
		}
		if (error == null) {
			xml(ex, "<respuesta><RESPUESTA>ok</RESPUESTA><RESPUESTAINFO>Inscripción realizada</RESPUESTAINFO></respuesta>");
		} else {
			xml(ex, "<respuesta><RESPUESTA>error</RESPUESTA><RESPUESTAINFO>" + error + "</RESPUESTAINFO></respuesta>");
		}
	}

	private void pregunta(HttpExchange ex, Map<String, String> f) throws IOException {
		String error = null;
		String titulo = f.get("titulopreg");
		String texto = f.get("pregunta");
		if (!"11".equals(f.get("opcion"))) {
			error = "Opción desconocida";
		} else if (!usuarioValido(f.get("usuario"), f.get("password"))) {
			error = "Usuario o contraseña incorrectos";
		} else if (!CANALES_CONSULTORIO.contains(f.get("canal"))) {
			error = "Categoría desconocida";
		} else if (titulo == null || titulo.trim().isEmpty() || texto == null || texto.trim().isEmpty()) {
			error = "Faltan el título o la pregunta";
		} else {
			Map<String, String> p = new LinkedHashMap<>();
			p.put("canal", f.get("canal"));
			p.put("usuario", f.get("usuario"));
			p.put("titulopreg", titulo);
			p.put("pregunta", texto);
			preguntas.add(p);
		}
		if (error == null) {
			xml(ex, "<respuesta><PUNTUACION>ok</PUNTUACION></respuesta>");
		} else {
			xml(ex, "<respuesta><PUNTUACION>error</PUNTUACION><INFO>" + error + "</INFO></respuesta>");
		}
	}

	private boolean usuarioValido(String email, String contrasena) {
		return email != null && contrasena != null && contrasena.equals(usuarios.get(email));
	}

	private Set<String> codigosConcursos() throws IOException {
		Set<String> codigos = new HashSet<>();
		String rss = new String(Files.readAllBytes(new File(datos, "rss/concurso.xml").toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<ttl>\\s*(\\d+)\\s*</ttl>").matcher(rss);
		while (m.find()) {
			codigos.add(m.group(1));
		}
		return codigos;
	}

	// El cuerpo del POST va en ISO-8859-1 salvo que Content-Type diga otro charset.
	private Map<String, String> formulario(HttpExchange ex) throws IOException {
		Charset charset = StandardCharsets.ISO_8859_1;
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		if (tipo != null) {
			Matcher m = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE).matcher(tipo);
			if (m.find()) {
				charset = Charset.forName(m.group(1));
			}
		}
		byte[] cuerpo = leer(ex.getRequestBody());
		return parametros(new String(cuerpo, StandardCharsets.ISO_8859_1), charset);
	}

	private static Map<String, String> parametros(String query, Charset charset) throws IOException {
		Map<String, String> mapa = new HashMap<>();
		if (query == null || query.isEmpty()) {
			return mapa;
		}
		for (String par : query.split("&")) {
			int igual = par.indexOf('=');
			String clave = igual < 0 ? par : par.substring(0, igual);
			String valor = igual < 0 ? "" : par.substring(igual + 1);
			mapa.put(URLDecoder.decode(clave, charset.name()), URLDecoder.decode(valor, charset.name()));
		}
		return mapa;
	}

	private static String valor(Map<String, String> parametros, String clave) {
		String v = parametros.get(clave);
		return v == null ? "" : v;
	}

	// ------------------------------------------------------------------ comentarios

	private static String quitarHost(String url) {
		return url.replaceFirst("^https?://[^/]+", "");
	}

	private static String claveNoticia(Map<String, String> parametros) {
		return quitarHost(valor(parametros, "noticia"));
	}

	private static String claveBlog(Map<String, String> parametros) {
		return "blog:" + valor(parametros, "id");
	}

	private List<String[]> comentariosDe(String clave) {
		List<String[]> lista = comentarios.get(clave);
		return lista == null ? Collections.<String[]>emptyList() : lista;
	}

	private void paginaComentarios(HttpExchange ex, String clave, String ruta) throws IOException {
		List<String[]> lista = comentariosDe(clave);
		StringBuilder cuerpo = new StringBuilder();
		String titulo = titulos.get(ruta);
		if (titulo != null) {
			cuerpo.append("<h2>").append(html(titulo)).append("</h2>\n");
		}
		if (lista.isEmpty()) {
			cuerpo.append("<p>Todavía no hay comentarios. ¡Sé la primera en comentar!</p>\n");
		} else {
			cuerpo.append("<ol class=\"comentarios\">\n");
			for (String[] c : lista) {
				cuerpo.append("<li><strong>").append(html(c[0])).append("</strong>: ").append(html(c[1])).append("</li>\n");
			}
			cuerpo.append("</ol>\n");
		}
		pagina(ex, lista.size() + " comentarios", cuerpo.toString());
	}

	// pagina web de un articulo, un album o un blog
	private void paginaWeb(HttpExchange ex, String ruta) throws IOException {
		String titulo = titulos.get(ruta);
		if (titulo == null) {
			pagina(ex, "Revista", "<p>Página de la revista: " + html(ruta) + "</p>");
		} else {
			pagina(ex, titulo.replaceAll("<[^>]+>", ""), "<p>Artículo de la revista.</p>");
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void pagina(HttpExchange ex, String titulo, String cuerpo) throws IOException {
		texto(ex, 200, "text/html", "<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\"><title>" + html(titulo)
				+ "</title></head>\n<body>\n<h1>" + html(titulo) + "</h1>\n" + cuerpo + "</body></html>\n");
	}

	// ------------------------------------------------------------------ ficheros

	// /img/<nombre>: el fichero de data/img si existe; si no, uno de los colores fijos
	private File imagen(String nombre) {
		File propia = new File(datos, "img/" + nombre);
		if (!nombre.contains("..") && !nombre.contains("/") && propia.isFile()) {
			return propia;
		}
		if (nombre.toLowerCase().endsWith(".png")) {
			return new File(datos, "img/placeholder.png");
		}
		return new File(datos, "img/placeholder_" + (Math.floorMod(nombre.hashCode(), 5) + 1) + ".jpg");
	}

	private static String tipoDe(String nombre) {
		String n = nombre.toLowerCase();
		if (n.endsWith(".xml")) {
			return "text/xml; charset=UTF-8";
		} else if (n.endsWith(".json")) {
			return "application/json; charset=UTF-8";
		} else if (n.endsWith(".html")) {
			return "text/html; charset=UTF-8";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".mp4")) {
			return "video/mp4";
		}
		return "application/octet-stream";
	}

	// Fichero con Content-Length y peticiones Range ("bytes=a-b", "bytes=a-", "bytes=-n").
	private void fichero(HttpExchange ex, File f) throws IOException {
		long total = f.length();
		long desde = 0;
		long hasta = total - 1;
		int estado = 200;
		ex.getResponseHeaders().set("Content-Type", tipoDe(f.getName()));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String rango = ex.getRequestHeaders().getFirst("Range");
		if (rango != null) {
			Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(rango.trim());
			if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
				if (m.group(1).isEmpty()) {
					desde = Math.max(0, total - Long.parseLong(m.group(2)));
				} else {
					desde = Long.parseLong(m.group(1));
					if (!m.group(2).isEmpty()) {
						hasta = Math.min(hasta, Long.parseLong(m.group(2)));
					}
				}
				if (desde > hasta) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				estado = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + desde + "-" + hasta + "/" + total);
			}
		}
		long longitud = hasta - desde + 1;
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(longitud));
			ex.sendResponseHeaders(estado, -1);
			return;
		}
		ex.sendResponseHeaders(estado, longitud);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(desde);
			byte[] buffer = new byte[8192];
			long quedan = longitud;
			while (quedan > 0) {
				int leidos = in.read(buffer, 0, (int) Math.min(buffer.length, quedan));
				if (leidos < 0) {
					break;
				}
				out.write(buffer, 0, leidos);
				quedan -= leidos;
			}
		}
	}

	private void xml(HttpExchange ex, String cuerpo) throws IOException {
		texto(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + cuerpo);
	}

	private static void texto(HttpExchange ex, int estado, String tipo, String cuerpo) throws IOException {
		byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
			ex.sendResponseHeaders(estado, -1);
			return;
		}
		ex.sendResponseHeaders(estado, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] leer(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int leidos;
		while ((leidos = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, leidos);
		}
		return bytes.toByteArray();
	}
}
