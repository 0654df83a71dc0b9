package com.lanrelor.telva.parser.home;

import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.utils.TextUtils;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LeerHomePublications {

	// elementos usados.
	private static final String ITEM = "item";
	private static final String TIPO = "ue:tipo";
	private static final String CATEGORY = "category";
	private static final String TITLE = "title";
	private static final String LINK = "link";
	private static final String CREATOR = "dc:creator";
	private static final String PUB_DATE = "pubDate";
	private static final String DESCRIPTION = "description";
	private static final String MEDIA_CONTENT = "media:content";
	private static final String MEDIA_TITLE = "media:title";
	private static final String MEDIA_THUMBNAIL = "media:thumbnail";
	private static final String URL = "url";
	private static final String MEDIUM = "medium";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String VIDEO = "video";
	private static final String IMAGE = "image";

	private static final LogManager logManager
			= new LogManager(LeerHomePublications.class.getName());


	/**
	 * xml is the document text itself. Returns the first item with ue:tipo 3 whose category is
	 * seccion, with seccion as its mediaDescription so the home tile finds its menu section, or
	 * null if none matches.
	 */
	public static Publication parse(String xml, String seccion)
			throws SAXException, IOException {

		try {

			// Creamos un nuevo DocumentBuilderFactory y parseamos el fichero.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no resolvemos entidades externas
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// el parser no admite estas opciones
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			// parseamos el fichero con el UTF-8 para que acepte caracteres especiales
			Document doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			doc.getDocumentElement().normalize();

			// obtenemos una lista de los tags item.
			NodeList nodeList = doc.getElementsByTagName(ITEM);
			Element e;
			int totalNodos = nodeList.getLength();

			for (int i = 0; i < totalNodos; i++) { // recorremos todos los tag item
				Element item = (Element) nodeList.item(i);
				e = (Element) item.getElementsByTagName(TIPO).item(0);
				if (Integer.parseInt(e.getTextContent()) == 3
						&& seccion.equals(leerTexto(item, CATEGORY))) {
					return parseNode(item, seccion);
				}
			}

		} catch (ParserConfigurationException e) {
			logManager.error("ParserConfigurationException: " + e.getMessage());
			throw new SAXException(e);
		}

		return null;

	}// funcion tipo parse.

	/**
	 * Lee un item y devuelve la Publication con su contenido; mediaDescription es la sección.
	 */
	private static Publication parseNode(Element elemento, String seccion) {

		String mTitle = leerTexto(elemento, TITLE);
		String mLink = leerTexto(elemento, LINK);
		String mAutor = leerTexto(elemento, CREATOR);
		String mFecha = parseFecha(leerTexto(elemento, PUB_DATE));
		List<ObjetoDescripcion> descripcion = TextUtils.descomponerDescripcion(
				leerTexto(elemento, DESCRIPTION), mLink);
		String mMediaTitle = leerTexto(elemento, MEDIA_TITLE);
		Element thumbnail = (Element) elemento.getElementsByTagName(MEDIA_THUMBNAIL).item(0);
		String mThumbnail = thumbnail == null ? "" : thumbnail.getAttribute(URL);

		// El primer media:content es el principal; si es un vídeo la imagen sale del de medium="image"
		String mType = IMAGE;
		String mUrlVideo = "";
		Element imagen = null;
		NodeList medios = elemento.getElementsByTagName(MEDIA_CONTENT);
		for (int i = 0; i < medios.getLength(); i++) {
			Element medio = (Element) medios.item(i);
			if (i == 0 && VIDEO.equals(medio.getAttribute(MEDIUM))) {
				mType = VIDEO;
				mUrlVideo = medio.getAttribute(URL).replace(".flv", ".mp4");
			} else if (imagen == null && (i == 0 || IMAGE.equals(medio.getAttribute(MEDIUM)))) {
				imagen = medio;
			}
		}
		String mUrlImagen = "";
		int mWidth = 0;
		int mHeight = 0;
		if (imagen != null) {
			mUrlImagen = imagen.getAttribute(URL);
			mWidth = parseEntero(imagen.getAttribute(WIDTH));
			mHeight = parseEntero(imagen.getAttribute(HEIGHT));
		}

		return new Publication(mTitle, mLink, mAutor, mFecha, descripcion, seccion,
				mMediaTitle, mUrlImagen, mUrlVideo, mWidth, mHeight, mType, mThumbnail);
	}

	/**
	 * Texto del primer elemento tag del item, o "" si no existe
	 */
	private static String leerTexto(Element elemento, String tag) {
		Element datos = (Element) elemento.getElementsByTagName(tag).item(0);
		return datos == null ? "" : datos.getTextContent().trim();
	}

	/**
	 * Pasa un número de un atributo a entero, 0 si no lo es
	 */
	private static int parseEntero(String valor) {
		try {
			return Integer.parseInt(valor.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Convierte la fecha RFC-822 del RSS a "yyyy-MM-dd HH:mm:ss"; si no se reconoce se deja tal cual.
	 */
	private static String parseFecha(String fecha) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
					new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(fecha));
		} catch (ParseException e) {
			logManager.verbose("Fecha no reconocida: " + fecha);
			return fecha;
		}
	}

}
