/*
 * Builds the home carousel list from the home XML. LeerHomePublications.leerItems picks the items,
 * and LeerNoticias.parseNode turns each one into a PublicationCarrusel using its media:description
 * and enclosure url.
 */
package com.lanrelor.telva.parser.home;

import com.lanrelor.telva.modelo.home.PublicationCarrusel;
import com.lanrelor.telva.parser.LeerNoticias;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LeerHomeCarrusel {

	// elementos usados.
	private static final String MEDIA_DESCRIPTION = "media:description";
	private static final String ENCLOSURE = "enclosure";
	private static final String URL = "url";

	/**
	 * xml is the document text itself. The result holds every item with ue:tipo 1, in document
	 * order, and is never null. The carousel image comes from enclosure.
	 */
	public static List<PublicationCarrusel> parse(String xml)
			throws SAXException, IOException {

		List<PublicationCarrusel> listaItems = new ArrayList<PublicationCarrusel>();
		for (Element item : LeerHomePublications.leerItems(xml, 1)) {
			Element enclosure = (Element) item.getElementsByTagName(ENCLOSURE).item(0);
			// An item without an enclosure passes "" instead of null. parseNode returns a
			// PublicationCarrusel only for a non-null image argument, so this way the cast always
			// holds.
			listaItems.add((PublicationCarrusel) LeerNoticias.parseNode(item,
					LeerNoticias.leerTexto(item, MEDIA_DESCRIPTION),
					enclosure == null ? "" : enclosure.getAttribute(URL)));
		}
		return listaItems;

	}// funcion tipo parse.

}
