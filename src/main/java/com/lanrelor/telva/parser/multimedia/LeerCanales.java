package com.lanrelor.telva.parser.multimedia;

import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.parser.LeerNoticias;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LeerCanales {

	// etiquetas usadas
	private static final String CANAL = "canal";
	private static final String NOMBRE = "nombre";
	private static final String XML = "xml";

	/**
	 * Descarga la lista de canales multimedia, en el orden del XML. Nunca devuelve null; los
	 * fallos de descarga o de XML se lanzan para que se conserven los canales guardados.
	 */
	public static List<Canal> parseCanales() throws SAXException, IOException {

		List<Canal> listaCanales = new ArrayList<Canal>();

		URL url = new URL(TelvaApplication.XML_CANALES_MULTIMEDIA);

		Document doc = LeerNoticias.leerDocumento(url.openStream());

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

		return listaCanales;
	}

}
