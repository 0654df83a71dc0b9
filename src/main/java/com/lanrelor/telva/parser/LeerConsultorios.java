/*
 * Downloads the consultations RSS feed and turns up to MAX_ITEMS items into Consulta objects. Each
 * holds a question from title, an answer from description and a reformatted date from pubDate.
 * parse drives a pull parser through channel and its items; leerConsultorio gathers the fields
 * through readData and readText, and skip discards other elements. On an XML error, parse falls
 * back to parseDOM, which fetches the feed again and reads items through parseNode. Both paths
 * share parseTexto, which strips HTML and splits the text into Texto and external Enlace pieces,
 * and parseFecha, which rebuilds the date.
 */
package com.lanrelor.telva.parser;

import android.util.Xml;

import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.modelo.Consulta;
import com.lanrelor.telva.modelo.Enlace;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Leer consultorios mediante XmlPullParser
 */
public class LeerConsultorios {
	
	private static final String CHANNEL = "channel";
	private static final String ITEM = "item";
	private static final String TITLE = "title";
	private static final String LINK = "link";
	private static final String DESCRIPTION = "description";
	private static final String PUB_DATE = "pubDate";
	private static final String GUID = "guid";
	
	private static final LogManager logManager = new LogManager(LeerConsultorios.class.getName());
	
	/**
	 * Returns null for a malformed URL. I/O errors, and SAXException from the DOM path, reach the
	 * caller.
	 */
	public static List<Consulta> parse() throws SAXException, IOException {
		List<Consulta> listaConsultorios = null;
		
		try {
			URL url = new URL("http://www.revista.example/rss/consultorios.xml");
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(url.openStream(), null);
			// Two nextTag calls reach the root and then its first child, which must be channel or
			// require throws.
			parser.nextTag();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, CHANNEL);
			
			listaConsultorios = new ArrayList<Consulta>();
			int contador = 0;
			
			// Stops at the channel end tag or after MAX_ITEMS items; children of channel other
			// than item are skipped whole.
			while (parser.next() != XmlPullParser.END_TAG && contador < TelvaApplication.MAX_ITEMS) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				
				// Leer item
				if (name.equals(ITEM)) {
					listaConsultorios.add(leerConsultorio(parser));
					contador++;
				} else {
					skip(parser);
				}
			}
			
		} catch (MalformedURLException e) {
            logManager.error("MalformedURLException: " + e.getMessage());
        } catch (XmlPullParserException e) {
            logManager.error("XmlPullParserException: " + e.getMessage());
			// Parsear por DOM
			listaConsultorios = parseDOM(listaConsultorios);
		}
		
		return listaConsultorios;
	}
	
	/**
	 * Only title, description and pubDate are used; other children are skipped. Missing ones leave
	 * null lists or an empty date.
	 */
	private static Consulta leerConsultorio(XmlPullParser parser) throws IOException, XmlPullParserException {
		List<ObjetoDescripcion> pregunta = null;
		List<ObjetoDescripcion> respuesta = null;
		String fecha = "";
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			
			if (name.equals(TITLE)) {
				pregunta = parseTexto(readData(parser, TITLE));
			} else if (name.equals(DESCRIPTION)) {
				respuesta = parseTexto(readData(parser, DESCRIPTION));
			} else if (name.equals(PUB_DATE)) {
				fecha = parseFecha(readData(parser, PUB_DATE));
			} else {
				skip(parser);
			}
		}
		
		return new Consulta(pregunta, respuesta, fecha);
	}
	
	// Lee el texto de un tag concreto
	private static String readData(XmlPullParser parser, String tagName) throws IOException,
			XmlPullParserException {
		// A tag mismatch throws XmlPullParserException, which parse answers with the DOM fallback.
		parser.require(XmlPullParser.START_TAG, null, tagName);
		String texto = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tagName);
		
		return texto;
	}
	
	// Lee el texto de un tag
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// An empty element yields an empty string and leaves the parser on its end tag, ready for
		// readData's check.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		
		return result;
	}
	
	/**
	 * Depth counting consumes the current element and everything inside it; the parser must be on
	 * a START_TAG.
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
	
	private static List<Consulta> parseDOM(List<Consulta> listaConsultorios) throws IOException,
			SAXException {
		try {
			URL url = new URL("http://www.revista.example/rss/consultorios.xml");
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Evitar entidades externas; si el parser no admite la opción se continúa sin ella
			try {
				// Asks the builder to reject DOCTYPE declarations; if the feature is unsupported,
				// the error is logged and parsing continues.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				logManager.error("ParseConfiguration: " + e.getMessage());
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(url.openStream());
			doc.getDocumentElement().normalize();
			
			NodeList nodeList = doc.getElementsByTagName(ITEM);
			listaConsultorios = new ArrayList<Consulta>();
			
			// Caps the loop at the smaller of MAX_ITEMS and the number of item elements.
			int totalArticulos = TelvaApplication.MAX_ITEMS;
			int totalNodos = nodeList.getLength();
			if (totalNodos < totalArticulos) {
				totalArticulos = totalNodos;
			}
			
			for (int i = 0; i < totalArticulos; i++) {
				Node nodo = nodeList.item(i);
				listaConsultorios.add(parseNode(nodo));
			}
		} catch (ParserConfigurationException e) {
            logManager.error("ParseConfiguration: " + e.getMessage());
        }
		
		return listaConsultorios;
	}

	/**
	 * Requires title, description and pubDate in each item and uses the first of each among its
	 * descendants.
	 */
	private static Consulta parseNode(Node nodo) {
		Element elemento = (Element) nodo;
		
		NodeList lista = elemento.getElementsByTagName(TITLE);
		Element datos = (Element) lista.item(0);
		List<ObjetoDescripcion> pregunta = parseTexto(datos.getTextContent());
		
		datos = (Element) elemento.getElementsByTagName(DESCRIPTION).item(0);
		List<ObjetoDescripcion> respuesta = parseTexto(datos.getTextContent());
		
		datos = (Element) elemento.getElementsByTagName(PUB_DATE).item(0);
		String fecha = parseFecha(datos.getTextContent());
		
		return new Consulta(pregunta, respuesta, fecha);
	}

	/**
	 * The input must contain a comma. The part before it, minus one trailing space, keeps its
	 * first character plus the following uppercase letters (accented vowels included), lowercased.
	 * After the comma come the first two-digit-and-word run and the first four-digit run. Example:
	 * "ABC 1, 12 Xyz 3456" gives "Abc, 12 Xyz 3456".
	 */
	private static String parseFecha(String fechaOriginal) {
		String fecha = fechaOriginal.substring(0, fechaOriginal.indexOf(","));
		
		if (fecha.endsWith(" ")) {
			fecha = fecha.substring(0, fecha.length() - 1);
		}
		
		char inicial = fecha.charAt(0);
		String resto = fecha.substring(1);
		if (!resto.endsWith("[A-Z]")) {
			int fin = 0;
			
			Pattern letras = Pattern.compile("[A-ZÁÉÍÓÚ]");
			
			for (int i = 0; i < resto.length(); i++) {
				String letra = "" + resto.charAt(i);
				Matcher match = letras.matcher(letra);
				
				if (!match.find()) {
					fin = i;
					break;
				}
			}
			
			// fin stays 0 either when every character matched or when the very first did not; both
			// cases keep resto whole.
			if (fin != 0) {
				resto = resto.substring(0, fin);
			}
		}
		
		fecha = "" + inicial + resto.toLowerCase(Locale.getDefault()) + ", ";
		
		String s = fechaOriginal.substring(fechaOriginal.indexOf(",") + 1);
		if (s.startsWith(" ")) {
			s = s.substring(1);
		}
		
		Pattern pattern = Pattern.compile("[0-9]{2}\\s*[A-Za-z]+");
		Matcher matcher = pattern.matcher(s);
		String mesDia = "";
		if (matcher.find()) {
			mesDia = s.substring(matcher.start(), matcher.end());
		}
		
		fecha += mesDia;
		
		pattern = Pattern.compile("[0-9]{4}");
		matcher = pattern.matcher(s);
		String year = "";
		if (matcher.find()) {
			year = s.substring(matcher.start(), matcher.end());
		}
		
		return fecha + " " + year;
	}

	private static List<ObjetoDescripcion> parseTexto(String textoOriginal) {
		List<ObjetoDescripcion> listaRespuesta = new ArrayList<ObjetoDescripcion>();
		
		// Si la respuesta termina en imagen, suele aparecer ésta en primer lugar
		if (textoOriginal.startsWith("<img")) {
			textoOriginal = textoOriginal.substring(textoOriginal.indexOf("/>") + 2);
		}
		
		// Eliminar tags html
		textoOriginal = textoOriginal.replaceAll("<[^>]+>", "");
		
		// Descomponer texto para tratar elementos similares elementos de Artículos
		int start = textoOriginal.indexOf("http://");
		if (start == -1) {
			// No hay enlaces
			listaRespuesta.add(new Texto(textoOriginal));
		} else {
			// Procesar elemento por elemento
			int posicion = 0;
			
			while (posicion < textoOriginal.length()) {
				start = textoOriginal.indexOf("http://");
				int finEnlace;

				if (start != -1) {
					// Añadir el texto hasta el enlace
					String texto = textoOriginal.substring(posicion, start);
					listaRespuesta.add(new Texto(texto));
					
					// matcher.end() is one past the whitespace, so the separator goes into the
					// link; finEnlace is -1 only when no whitespace follows.
					finEnlace = textoOriginal.indexOf(" ", start);
					Pattern pattern = Pattern.compile("\\s");
					Matcher matcher = pattern.matcher(textoOriginal);
					if (matcher.find(start)) {
						finEnlace = matcher.end();
					} 
					
					
					if (finEnlace == -1) {
						// Enlace final
						finEnlace = textoOriginal.length();
					}
					
					// Crear enlace
					Enlace enlace = new Enlace(textoOriginal.substring(start, finEnlace),
							textoOriginal.substring(start, finEnlace), Enlace.TIPO_ENLACE.EXTERNO);
					listaRespuesta.add(enlace);
					posicion = finEnlace;
					
				} else {
					// No hay más enlaces
					listaRespuesta.add(new Texto(textoOriginal));
					posicion = textoOriginal.length();
				}
				
				// Empezar desde el final del enlace
				if (posicion < textoOriginal.length()) {
					textoOriginal = textoOriginal.substring(posicion);
					posicion = 0;
				}
			}
		}

		return listaRespuesta;
	}
}
