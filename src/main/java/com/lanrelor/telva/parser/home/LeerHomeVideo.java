package com.lanrelor.telva.parser.home;

import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LeerHomeVideo {

	// elementos usados.
	private static final String ITEM = "item";
	private static final String TIPO = "ue:tipo";
	private static final String GUID = "guid";
	private static final String CATEGORY = "category";
	private static final String TITLE = "title";
	private static final String LINK = "link";
	private static final String CREATOR = "dc:creator";
	private static final String PUB_DATE = "pubDate";
	private static final String DESCRIPTION = "description";
	private static final String MEDIA_CONTENT = "media:content";
	private static final String MEDIA_THUMBNAIL = "media:thumbnail";
	private static final String URL = "url";
	private static final String MEDIUM = "medium";
	private static final String VIDEO = "video";
	private static final String IMAGE = "image";

	private static final LogManager logManager
			= new LogManager(LeerHomeVideo.class.getName());


	/**
	 * xml is the document text itself. Returns the first item with ue:tipo 4 as a GaleriaVideo,
	 * or null if there is none.
	 */
	public static GaleriaVideo parse(String xml)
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
				if (Integer.parseInt(e.getTextContent()) == 4) {
					return parseNode(item);
				}
			}

		} catch (ParserConfigurationException e) {
			logManager.error("ParserConfigurationException: " + e.getMessage());
			throw new SAXException(e);
		}

		return null;

	}// funcion tipo parse.

	/**
	 * Lee un item y devuelve la GaleriaVideo con su contenido: el vídeo es el media:content
	 * de medium="video" y la imagen el de medium="image".
	 */
	private static GaleriaVideo parseNode(Element elemento) {

		String idUnico = leerTexto(elemento, GUID);
		String mCategoria = leerTexto(elemento, CATEGORY);
		String mTitulo = leerTexto(elemento, TITLE);
		String mTexto = leerTexto(elemento, DESCRIPTION);
		String mAutor = leerTexto(elemento, CREATOR);
		String mFecha = parseFecha(leerTexto(elemento, PUB_DATE));
		String mEnlace = leerTexto(elemento, LINK);
		Element thumbnail = (Element) elemento.getElementsByTagName(MEDIA_THUMBNAIL).item(0);
		String mThumbnail = thumbnail == null ? "" : thumbnail.getAttribute(URL);

		String mImagen = "";
		String mUrlVideo = "";
		NodeList medios = elemento.getElementsByTagName(MEDIA_CONTENT);
		for (int i = 0; i < medios.getLength(); i++) {
			Element medio = (Element) medios.item(i);
			if (mUrlVideo.equals("") && VIDEO.equals(medio.getAttribute(MEDIUM))) {
				mUrlVideo = medio.getAttribute(URL).replace(".flv", ".mp4");
			} else if (mImagen.equals("") && IMAGE.equals(medio.getAttribute(MEDIUM))) {
				mImagen = medio.getAttribute(URL);
			}
		}

		return new GaleriaVideo(idUnico, mCategoria, mTitulo, mTexto, mAutor,
				mFecha, mImagen, mThumbnail, mUrlVideo, mEnlace);
	}

	/**
	 * Texto del primer elemento tag del item, o "" si no existe
	 */
	private static String leerTexto(Element elemento, String tag) {
		Element datos = (Element) elemento.getElementsByTagName(tag).item(0);
		return datos == null ? "" : datos.getTextContent().trim();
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
