package com.lanrelor.telva.parser.multimedia;

import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LeerCanales {

	// etiquetas usadas
	private static final String CANAL = "canal";
	private static final String NOMBRE = "nombre";
	private static final String XML = "xml";

	private static final LogManager logManager = new LogManager(
			LeerCanales.class.getName());

	/**
	 * Descarga la lista de canales multimedia, en el orden del XML. Nunca devuelve null; los
	 * fallos de descarga o de XML se lanzan para que se conserven los canales guardados.
	 */
	public static List<Canal> parseCanales() throws SAXException, IOException {

		List<Canal> listaCanales = new ArrayList<Canal>();

		try {
			URL url = new URL(TelvaApplication.XML_CANALES_MULTIMEDIA);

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
			Document doc = db.parse(url.openStream());
			doc.getDocumentElement().normalize();

			// obtenemos una lista de los tags canal.
			NodeList listaNodos = doc.getElementsByTagName(CANAL);
			int totalNodos = listaNodos.getLength();

			for (int i = 0; i < totalNodos; i++) { // recorremos todos los tag canal
				Element elemento = (Element) listaNodos.item(i);

				// Both children are required. The callers catch only SAX and IO failures, so a
				// missing one is reported as SAXException.
				Element nombre = (Element) elemento.getElementsByTagName(NOMBRE).item(0);
				Element xml = (Element) elemento.getElementsByTagName(XML).item(0);
				if (nombre == null || xml == null) {
					throw new SAXException("canal sin nombre o xml");
				}
				String mNombre = nombre.getTextContent().trim();
				String mXml = xml.getTextContent().trim();

				listaCanales.add(new Canal(mNombre, mXml));
			}

		} catch (ParserConfigurationException e) {
			logManager.error("ParserConfigurationException in "
					+ TelvaApplication.XML_CANALES_MULTIMEDIA + ": " + e.getMessage());
			throw new SAXException(e);
		}

		return listaCanales;
	}

}
