/*
 * Downloads the contests RSS feed and turns up to MAX_ITEMS of its item elements into Concurso
 * objects. parse walks the stream with a pull parser and hands each item to leerConcurso.
 * leerConcurso reads each child through readData and readText, and skip discards children it does
 * not use. If the pull parser throws an XML error, parse calls parseDOM, which fetches the feed
 * again and builds each Concurso through parseNode. Both paths split the description HTML into a
 * header image (parseImagen), rich-text pieces (parseDescripcion) and a rules section
 * (parseBases), and reformat pubDate with parseFecha.
 */
package com.lanrelor.telva.parser;

import android.util.Xml;

import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.modelo.Concurso;
import com.lanrelor.telva.modelo.Imagen;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.telva.utils.TextUtils;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LeerConcursos {

	private static final String CHANNEL = "channel";
	private static final String ITEM = "item";
	private static final String TITLE = "title";
	private static final String LINK = "link";
	private static final String DESCRIPTION = "description";
	private static final String TTL = "ttl";
	private static final String PUB_DATE = "pubDate";
	
	private static final LogManager logManager = new LogManager(LeerConcursos.class.getName());
	
	/**
	 * Returns null for a malformed URL, because the list is only created once the channel element
	 * is found. I/O errors, and SAXException from the DOM fallback, propagate to the caller.
	 */
	public static List<Concurso> parse() throws IOException, SAXException {
		List<Concurso> listaConcursos = null;
		InputStream entrada = null;
		
		try {
			URL url = new URL("http://www.revista.example/rss/concurso.xml");
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			entrada = url.openStream();
			parser.setInput(entrada, null);
			// The first nextTag lands on the root element and the second on its first child. That
			// child must be channel, or require throws and the catch below switches to the DOM
			// path.
			parser.nextTag();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, CHANNEL);
			
			listaConcursos = new ArrayList<Concurso>();
			int contador = 0;
			// Stops at the channel end tag or once MAX_ITEMS items are read. With a limit of 2, a
			// third item is never parsed. Children of channel other than item are skipped whole.
			while (parser.next() != XmlPullParser.END_TAG && contador < TelvaApplication.MAX_ITEMS) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				
				// Leer item
					if (name.equals(ITEM)) {
						listaConcursos.add(leerConcurso(parser));
						contador++;
					} else {
						skip(parser);
					}
			}
			
		} catch (MalformedURLException e) {
			logManager.error("MalformedURLException: " + e.getMessage());
		} catch (XmlPullParserException e) {
			// An XML error anywhere, even mid-feed, drops the items read so far. The DOM fallback
			// downloads the feed again, and its list replaces the partial one.
			logManager.error("XmlPullParserException: " + e.getMessage());
			// Parsear mediante DOM
			listaConcursos = parseDOM(listaConcursos);
		} finally {
			// Closes the pull-parser stream on every exit path; the DOM fallback opens a separate
			// stream.
			if (entrada != null) {
				entrada.close();
			}
		}
		
		return listaConcursos;
	}
	
	// Asume que el parser está posicionado justo encima de <item>
	// Método para leer un item y formar un objeto Concurso
	private static Concurso leerConcurso(XmlPullParser parser) throws IOException, XmlPullParserException {
		// These defaults stand for children missing from the item: empty strings, a null image and
		// description, and code 0.
		String title = "";
		String link = "";
		Imagen imagen = null;
		List<ObjetoDescripcion> descripcion = null;
		String bases = "";
		String fecha = "";
		int codigo = 0;

		// Each handled child is consumed through its own end tag by readData or skip, so the next
		// END_TAG seen here is the item's.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();

			if (name.equals(TITLE)) {
				title = readData(parser, TITLE);
			} else if (name.equals(LINK)) {
				link = readData(parser, LINK);
			} else if (name.equals(DESCRIPTION)) {
				// The description holds HTML, and the same string feeds all three extractors, each
				// of which reads its own part.
				String textoDescripcion = readData(parser, DESCRIPTION);
				imagen = parseImagen(textoDescripcion);
				descripcion = parseDescripcion(textoDescripcion);
				bases = parseBases(textoDescripcion);
			} else if (name.equals(PUB_DATE)) {
				// Keeps only the text before the first space, which parseFecha expects as
				// hyphen-separated year-month-day.
				fecha = parseFecha(readData(parser, PUB_DATE).split(" ")[0]);
			} else if (name.equals(TTL)) {
				// A ttl that is not an integer throws NumberFormatException out of parse.
				codigo = Integer.parseInt(readData(parser, TTL));
			} else {
				skip(parser);
			}
			
		}
		
		return new Concurso(title, link, imagen, descripcion, bases, fecha, codigo);
	}
	
	// Lee el texto de un tag concreto
	private static String readData(XmlPullParser parser, String tagName) throws IOException,
			XmlPullParserException {
		// require checks for the named start tag before reading and its end tag after; a mismatch
		// throws XmlPullParserException, which sends parse to the DOM path.
		parser.require(XmlPullParser.START_TAG, null, tagName);
		String texto = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tagName);
		
		return texto;
	}
	
	// Lee el texto de un tag
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// Only one TEXT event is read. For an empty element, next() already returns END_TAG, so
		// the result stays empty and the parser sits on the end tag that readData checks.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		
		return result;
	}
	
	/**
	 * Consumes the current element with all its descendants by counting depth: each start tag adds
	 * one, each end tag subtracts one. For <a><b/></a>, depth goes 1, 2, 1, 0. Must be called
	 * while on a START_TAG.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
				
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	/*******************************************/
	/****************PARSER DOM*****************/
	/*******************************************/
	
	private static List<Concurso> parseDOM(List<Concurso> listaConcursos) throws IOException,
			SAXException {
		try {
			URL url = new URL("http://www.revista.example/rss/concurso.xml");
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Evitar entidades externas; si el parser no admite la opción se continúa sin ella
			try {
				// Turns on a feature that makes the builder reject any DOCTYPE declaration.
				// Parsers lacking it throw ParserConfigurationException, which is only logged, and
				// building goes on.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				logManager.error("ParserConfiguration: " + e.getMessage());
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(url.openStream());
			// normalize merges adjacent text nodes, so getTextContent below reads each field as
			// one string.
			doc.getDocumentElement().normalize();
			
			NodeList nodeList = doc.getElementsByTagName(ITEM);
			listaConcursos = new ArrayList<Concurso>();
			
			// Parses the smaller of MAX_ITEMS and the number of item elements. With a limit of 10
			// and 4 items, 4 are parsed.
			int totalArticulos = TelvaApplication.MAX_ITEMS;
			int totalNodos = nodeList.getLength();
			if (totalNodos < totalArticulos) {
				totalArticulos = totalNodos;
			}
			
			for (int i = 0; i < totalArticulos; i++) {
				Node nodo = nodeList.item(i);
				listaConcursos.add(parseNode(nodo));
			}
			
		} catch (MalformedURLException e) {
			logManager.error("MalformedURLException: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			logManager.error("ParserConfiguration: " + e.getMessage());
		}
		
		return listaConcursos;
	}
	
	/**
	 * Takes the first title, link, description, pubDate and ttl descendant of the item. Unlike the
	 * pull path, all five must be present.
	 */
	private static Concurso parseNode(Node nodo) {
		Element elemento = (Element) nodo;
		
		NodeList lista = elemento.getElementsByTagName(TITLE);
		Element datos = (Element) lista.item(0);
		String title = datos.getTextContent();
		
		datos = (Element) elemento.getElementsByTagName(LINK).item(0);
		String link = datos.getTextContent();
		
		datos = (Element) elemento.getElementsByTagName(DESCRIPTION).item(0);
		String textoDescripcion = datos.getTextContent();
		Imagen imagen = parseImagen(textoDescripcion);
		List<ObjetoDescripcion> descripcion = parseDescripcion(textoDescripcion);
		String bases = parseBases(textoDescripcion);
		
		datos = (Element) elemento.getElementsByTagName(PUB_DATE).item(0);
		String fecha = datos.getTextContent().split(" ")[0];
		fecha = parseFecha(fecha);
		
		datos = (Element) elemento.getElementsByTagName(TTL).item(0);
		int codigo = Integer.parseInt(datos.getTextContent());
		
		return new Concurso(title, link, imagen, descripcion, bases, fecha, codigo);
	}

	/**
	 * With no "<img", returns an Imagen with an empty src. Otherwise it cuts from "<img" to just
	 * past the first "/>" and takes the text between src=" and the next quote. For <img alt="x"
	 * src="a.jpg"/>, that gives a.jpg.
	 */
	private static Imagen parseImagen(String textoDescripcion) {
		int start = textoDescripcion.indexOf("<img");
		if (start == -1) {
			return new Imagen("");
		}
		int end = textoDescripcion.indexOf("/>") + 2;
		String textoImagen = textoDescripcion.substring(start, end);
		
		start = textoImagen.indexOf("src=\"") + 5;
		end = textoImagen.indexOf("\"", start + 1);
		String src = textoImagen.substring(start, end);
		
		return new Imagen(src);
	}

	private static List<ObjetoDescripcion> parseDescripcion(String textoDescripcion) {
		// Rewrites strong and em as b and i, so the text pieces carry only those two tags.
		textoDescripcion = textoDescripcion.replaceAll("<strong>", "<b>");
		textoDescripcion = textoDescripcion.replaceAll("</strong>", "</b>");
		textoDescripcion = textoDescripcion.replaceAll("<em>", "<i>");
		textoDescripcion = textoDescripcion.replaceAll("</em>", "</i>");
		
		// When any "<img" exists, the leading image is dropped by starting after the first "/>".
		// The text ends before the Bases heading, which parseBases returns separately.
		int start = textoDescripcion.contains("<img") ? textoDescripcion.indexOf("/>") + 2 : 0;
		int end = textoDescripcion.indexOf("<h3>Bases</h3>");
		if (end == -1) {
			end = textoDescripcion.length();
		}
		textoDescripcion = textoDescripcion.substring(start, end);
		
		boolean finished = false;
		
		List<ObjetoDescripcion> descripcion = new ArrayList<ObjetoDescripcion>();
		// Each pass emits the text before whichever of "<a " or "<img" comes first. TextUtils then
		// consumes that element and returns the remaining text. When neither marker is left, the
		// remainder, possibly empty, becomes the last Texto.
		while (!finished) {
			// Buscar el siguiente enlace de imagen o enlace
			int startEnlace = textoDescripcion.indexOf("<a ");
			int startImagen = textoDescripcion.indexOf("<img");
			
			if ((startEnlace == -1) && (startImagen == -1)) {
				// Ya no hay más enlaces, leer el resto del texto hasta el final y finalizar el proceso
				Texto texto = new Texto(textoDescripcion);
				descripcion.add(texto);
				finished = true;
			} else {
				if (startEnlace == -1) {
					// A missing marker becomes Integer.MAX_VALUE, so the comparison picks the one
					// that exists.
					startEnlace = Integer.MAX_VALUE;
				}
				if (startImagen == -1) {
					startImagen = Integer.MAX_VALUE;
				}
				
				if (startEnlace < startImagen) {
					// En primer lugar viene un enlace
					// Leer hasta ese punto y tratar el enlace
					
					// Leer hasta el enlace
					Texto texto = new Texto(textoDescripcion.substring(0, startEnlace));
					descripcion.add(texto);
					textoDescripcion = TextUtils.descomponerEnlace(descripcion, textoDescripcion.substring(startEnlace));
				} else {
					// En primer lugar viene una imagen
					// Leer hasta ese punto y tratar la imagen
					
					Texto texto = new Texto(textoDescripcion.substring(0, startImagen));
					descripcion.add(texto);
					textoDescripcion = TextUtils.descomponerImagen(descripcion, textoDescripcion.substring(startImagen));
				}
			}
		}
		
		return descripcion;
	}
	
	/**
	 * Returns everything from the Bases heading to the end, heading included, or an empty string
	 * when the heading is absent.
	 */
	private static String parseBases(String textoDescripcion) {
		int start = textoDescripcion.indexOf("<h3>Bases</h3>");
		
		return start == -1 ? "" : textoDescripcion.substring(start);
	}
	
	/**
	 * Reorders hyphen-separated year-month-day into day.month.year, so 1-2-3 becomes 3.2.1. Input
	 * with fewer than three parts throws ArrayIndexOutOfBoundsException.
	 */
	private static String parseFecha(String fecha) {
		String[] partes = fecha.split("-");
		
		String dia = partes[2];
		String mes = partes[1];
		String year = partes[0];
		
		return dia + "." + mes + "." + year;
	}
}
