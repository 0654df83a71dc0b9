/*
 * Turns RSS XML into Publication objects. parse downloads a section feed over HttpURLConnection
 * and reads it into a DOM with leerDocumento. It checks for a channel and converts up to
 * TelvaApplication.MAX_ITEMS items through parseNode. parseNode, leerTexto and leerDocumento are
 * public and keep no state, so other parsers such as LeerHomeCarrusel reuse them on their own
 * items. A missing tag or attribute becomes "" or 0 instead of null.
 */
package com.lanrelor.telva.parser;

import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.home.PublicationCarrusel;
import com.lanrelor.telva.utils.TextUtils;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parser para leer los RSS de noticias de una sección del menú
 * 
 */
public class LeerNoticias {

	// elementos usados.
	private static final String CHANNEL = "channel"; //$NON-NLS-1$
	private static final String ITEM = "item"; //$NON-NLS-1$
	private static final String TITLE = "title"; //$NON-NLS-1$
	private static final String LINK = "link"; //$NON-NLS-1$
	private static final String CREATOR = "dc:creator"; //$NON-NLS-1$
	private static final String PUB_DATE = "pubDate"; //$NON-NLS-1$
	private static final String DESCRIPTION = "description"; //$NON-NLS-1$
	private static final String MEDIA_CONTENT = "media:content"; //$NON-NLS-1$
	private static final String MEDIA_TITLE = "media:title"; //$NON-NLS-1$
	private static final String MEDIA_DESCRIPTION = "media:description"; //$NON-NLS-1$
	private static final String MEDIA_THUMBNAIL = "media:thumbnail"; //$NON-NLS-1$
	private static final String ATT_URL = "url"; //$NON-NLS-1$
	private static final String MEDIUM = "medium"; //$NON-NLS-1$
	private static final String WIDTH = "width"; //$NON-NLS-1$
	private static final String HEIGHT = "height"; //$NON-NLS-1$
	private static final String VIDEO = "video"; //$NON-NLS-1$
	private static final String IMAGE = "image"; //$NON-NLS-1$

	private static final LogManager logManager = new LogManager(LeerNoticias.class.getName());

	/**
	 * Descarga el RSS de una sección y devuelve sus noticias, como máximo MAX_ITEMS.
	 * Una descarga fallida o un XML sin channel lanzan excepción en lugar de devolver una
	 * lista vacía, para que el llamante conserve las publicaciones guardadas.
	 * 
	 * @param urlString
	 *            url del RSS de la sección
	 * @return lista de publicaciones
	 * @throws IOException
	 *             si la descarga falla o el servidor no responde 200
	 * @throws SAXException
	 *             si el XML no es válido
	 */
	public static List<Publication> parse(String urlString) throws SAXException, IOException {

		List<Publication> listaItems = new ArrayList<Publication>();

		// A malformed url throws MalformedURLException, which is an IOException, before any
		// connection exists.
		URL url = new URL(urlString);
		HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
		try {
			// getResponseCode sends the request. Any code other than 200 is turned into an
			// IOException, and the finally block still disconnects.
			if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conexion.getResponseCode() + " in " + urlString); //$NON-NLS-1$ //$NON-NLS-2$
			}

			Document doc = leerDocumento(conexion.getInputStream());

			// A document that parses but has no channel element is rejected, instead of yielding
			// an empty list.
			if (doc.getElementsByTagName(CHANNEL).getLength() == 0) {
				throw new SAXException("No channel in " + urlString); //$NON-NLS-1$
			}

			// procesamos los items del RSS, como máximo MAX_ITEMS
			NodeList nodeList = doc.getElementsByTagName(ITEM);
			// If MAX_ITEMS were 20 and the feed had 30 items, only the first 20 in document order
			// would be read.
			int totalArticulos = Math.min(nodeList.getLength(), TelvaApplication.MAX_ITEMS);
			for (int i = 0; i < totalArticulos; i++) {
				Element item = (Element) nodeList.item(i);
				// getElementsByTagName searches all descendants, so the media:description used is
				// the first one anywhere inside the item, including inside its media:content.
				listaItems.add(parseNode(item, leerTexto(item, MEDIA_DESCRIPTION), null));
			}

		} finally {
			// The disconnect runs on success and on every exception thrown above.
			conexion.disconnect();
		}

		return listaItems;
	}

	/**
	 * Lee un documento XML sin resolver entidades externas.
	 */
	public static Document leerDocumento(InputStream entrada) throws SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// A parser that rejects these features throws ParserConfigurationException, which is
			// ignored, and parsing continues with the parser's defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
			// el parser no admite estas opciones
		}
		try {
			// The factory is not namespace-aware by default, so tags are later matched by their
			// prefixed names such as "dc:creator". A configuration failure is rethrown as
			// SAXException, so callers only have to handle SAXException and IOException.
			Document doc = dbf.newDocumentBuilder().parse(entrada);
			// normalize merges adjacent text nodes throughout the tree.
			doc.getDocumentElement().normalize();
			return doc;
		} catch (ParserConfigurationException e) {
			logManager.error("ParserConfigurationException: " + e.getMessage()); //$NON-NLS-1$
			throw new SAXException(e);
		}
	}

	/**
	 * Lee un item y devuelve la Publication con su contenido, o una PublicationCarrusel si se
	 * da imagenCarrusel. Los datos que falten quedan como "" y mediaType es "video" cuando el
	 * primer media:content es un vídeo.
	 */
	public static Publication parseNode(Element elemento, String mMediaDescription,
			String imagenCarrusel) {

		// Each value comes from the first matching descendant, trimmed, or "" when missing. The
		// description text is split into blocks by TextUtils.descomponerDescripcion, which also
		// receives the link.
		String mTitle = leerTexto(elemento, TITLE);
		String mLink = leerTexto(elemento, LINK);
		String mAutor = leerTexto(elemento, CREATOR);
		String mFecha = parseFecha(leerTexto(elemento, PUB_DATE));
		List<ObjetoDescripcion> descripcion = TextUtils.descomponerDescripcion(
				leerTexto(elemento, DESCRIPTION), mLink);
		String mMediaTitle = leerTexto(elemento, MEDIA_TITLE);
		Element thumbnail = (Element) elemento.getElementsByTagName(MEDIA_THUMBNAIL).item(0);
		// getAttribute returns "" for an absent attribute, so a thumbnail without a url also gives
		// "".
		String mThumbnail = thumbnail == null ? "" : thumbnail.getAttribute(ATT_URL); //$NON-NLS-1$

		// El primer media:content es el principal; si es un vídeo la imagen sale del de medium="image"
		String mType = IMAGE;
		String mUrlVideo = ""; //$NON-NLS-1$
		Element imagen = null;
		NodeList medios = elemento.getElementsByTagName(MEDIA_CONTENT);
		// Trace: a first media:content with medium "video" and url a.flv, followed by one with
		// medium "image", gives type video, video url a.mp4, and the second element as the image.
		// A first element that is not a video becomes the image itself. Later elements are taken
		// only if they are marked image and no image has been chosen yet.
		for (int i = 0; i < medios.getLength(); i++) {
			Element medio = (Element) medios.item(i);
			if (i == 0 && VIDEO.equals(medio.getAttribute(MEDIUM))) {
				mType = VIDEO;
				// replace changes every ".flv" in the url, not only the one at the end.
				mUrlVideo = medio.getAttribute(ATT_URL).replace(".flv", ".mp4"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (imagen == null && (i == 0 || IMAGE.equals(medio.getAttribute(MEDIUM)))) {
				imagen = medio;
			}
		}
		String mUrlImagen = ""; //$NON-NLS-1$
		int mWidth = 0;
		int mHeight = 0;
		if (imagen != null) {
			mUrlImagen = imagen.getAttribute(ATT_URL);
			// Width and height stay 0 when there is no image or the attribute is not a number.
			mWidth = parseEntero(imagen.getAttribute(WIDTH));
			mHeight = parseEntero(imagen.getAttribute(HEIGHT));
		}

		// Any non-null imagenCarrusel, even "", yields a PublicationCarrusel, and LeerHomeCarrusel
		// relies on that for its cast.
		if (imagenCarrusel != null) {
			return new PublicationCarrusel(mTitle, mLink, mAutor, mFecha, descripcion,
					mMediaDescription, mMediaTitle, mUrlImagen, mUrlVideo, mWidth, mHeight, mType,
					mThumbnail, imagenCarrusel);
		}
		return new Publication(mTitle, mLink, mAutor, mFecha, descripcion, mMediaDescription,
				mMediaTitle, mUrlImagen, mUrlVideo, mWidth, mHeight, mType, mThumbnail);
	}

	/**
	 * Texto del primer elemento tag del item, o "" si no existe
	 */
	public static String leerTexto(Element elemento, String tag) {
		// Only the first match counts, and getTextContent also includes the text of nested
		// elements.
		Element datos = (Element) elemento.getElementsByTagName(tag).item(0);
		return datos == null ? "" : datos.getTextContent().trim(); //$NON-NLS-1$
	}

	/**
	 * Pasa un número de un atributo a entero, 0 si no lo es
	 */
	private static int parseEntero(String valor) {
		try {
			// " 640 " gives 640; "" or "auto" gives 0.
			return Integer.parseInt(valor.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Convierte la fecha RFC-822 del RSS ("Tue, 05 Mar 2013 10:00:00 +0100") a
	 * "yyyy-MM-dd HH:mm:ss", que es lo que ordena la base de datos. Si no se reconoce se deja tal cual.
	 */
	public static String parseFecha(String fecha) {
		// English is required to read the day and month names. The output uses the device's
		// default time zone, and its fixed-width fields sort chronologically as text. New
		// formatters are created on every call, so no SimpleDateFormat instance is shared.
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format( //$NON-NLS-1$
					new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(fecha)); //$NON-NLS-1$
		} catch (ParseException e) {
			logManager.verbose("Fecha no reconocida: " + fecha); //$NON-NLS-1$
			return fecha;
		}
	}
}
