package com.lanrelor.telva.parser.home;

import com.lanrelor.telva.modelo.home.BlogHome;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LeerHomeBlogs {

	// elementos usados.
	private static final String ITEM = "item";
	private static final String TIPO = "ue:tipo";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String LINK = "link";
	private static final String MEDIA_CONTENT = "media:content";
	private static final String URL = "url";

	private static final LogManager logManager
			= new LogManager(LeerHomeCarrusel.class.getName());


	/**
	 * xml is the document text itself. The result holds at most three items with ue:tipo 2, in
	 * document order. It is empty if none qualify, and null only when the builder cannot be
	 * created.
	 */
	public static List<BlogHome> parse(String xml)
			throws SAXException, IOException {

		List<BlogHome> listaItems = null;

		try {

			// Creamos un nuevo DocumentBuilderFactory y parseamos el fichero.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no resolvemos entidades externas
			try {
				// With both flags off, external entities are not fetched. A parser that rejects
				// the flags continues with its defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// el parser no admite estas opciones
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			// parseamos el fichero con el UTF-8 para que acepte caracteres especiales
			Document doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

			// Le aplicamos el método el método normalize al elemento raíz.
			// El método normalize pone todo el texto en "su sitio".
			doc.getDocumentElement().normalize();

			// obtenemos una lista de los tags item.
			NodeList nodeList = doc.getElementsByTagName(ITEM);
			Element e;
			int contador=0;
			listaItems = new ArrayList<BlogHome>();
			int totalNodos= nodeList.getLength();

			for (int i = 0; i < totalNodos; i++) { // recorremos todos los tag item
				// The factory is not namespace aware, so the ue prefix is matched literally. Every
				// item needs a ue:tipo child holding a bare integer; otherwise this loop throws
				// and no list is returned.
				e = (Element) ((Element) nodeList.item(i))
						.getElementsByTagName(TIPO).item(0);
				if (Integer.parseInt(e.getTextContent()) == 2) {
					listaItems.add(parseNode(nodeList.item(i)));
					contador +=1; // usamos una variable contador para limitar el número de parsers.
					// Returning here limits the result to three; items after the third match are
					// never read.
					if (contador==3){
						return listaItems;
					}
				}
			}


		} catch (ParserConfigurationException e) {
			logManager.error("ParserConfigurationException: " + e.getMessage());

		}

		return listaItems;

	}// funcion tipo parse.

	/**
	 * Lee un nodo y devuelve un objeto de tipo BlogHome con el contenido
	 *
	 * @param  nodo el nodo a parsear
	 * @return el BlogHome
	 */
	private static BlogHome parseNode(Node nodo) {


		Element elemento = (Element) nodo;

		// TITLE
		NodeList lista = elemento.getElementsByTagName(TITLE);
		Element datos = (Element) lista.item(0);
		// The first matching descendant wins, and a missing element throws NullPointerException.
		// Title and description are trimmed but the link is not.
		String mTitle= datos.getTextContent().trim();

		// NOMBRE BLOG
		Element descripcion = (Element) elemento.getElementsByTagName(DESCRIPTION).item(0);
		String mBlogName = descripcion.getTextContent().trim();


		//LINK
		Element link = (Element) elemento.getElementsByTagName(LINK).item(0);
		String mLink= link.getTextContent();

		// URL IMAGEN
		String mImagen = ((Element)elemento.getElementsByTagName(MEDIA_CONTENT)
				.item(0)).getAttribute(URL);


		// Devolvemos un objeto BlogHome con todos los datos anteriormente rellenos
		return new BlogHome(mTitle,  mBlogName,  mLink,  mImagen);


	}




}
