package com.lanrelor.telva.parser.home;

import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.parser.LeerNoticias;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LeerHomePublications {

	// elementos usados.
	private static final String ITEM = "item";
	private static final String TIPO = "ue:tipo";
	private static final String CATEGORY = "category";

	/**
	 * xml is the document text itself. Returns the first item with ue:tipo 3 whose category is
	 * seccion, with seccion as its mediaDescription so the home tile finds its menu section, or
	 * null if none matches.
	 */
	public static Publication parse(String xml, String seccion)
			throws SAXException, IOException {

		for (Element item : leerItems(xml, 3)) {
			if (seccion.equals(LeerNoticias.leerTexto(item, CATEGORY))) {
				return LeerNoticias.parseNode(item, seccion, null);
			}
		}
		return null;

	}// funcion tipo parse.

	/**
	 * Items del xml de la Home con el ue:tipo dado, en el orden del documento. Como en
	 * LeerHomeBlogs, todo item necesita un ue:tipo con un entero.
	 */
	static List<Element> leerItems(String xml, int tipo) throws SAXException, IOException {

		// parseamos el fichero con el UTF-8 para que acepte caracteres especiales
		NodeList nodeList = LeerNoticias.leerDocumento(
				new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName(ITEM);
		List<Element> items = new ArrayList<Element>();
		for (int i = 0; i < nodeList.getLength(); i++) { // recorremos todos los tag item
			Element item = (Element) nodeList.item(i);
			Element e = (Element) item.getElementsByTagName(TIPO).item(0);
			if (Integer.parseInt(e.getTextContent()) == tipo) {
				items.add(item);
			}
		}
		return items;
	}

}
