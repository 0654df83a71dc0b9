package com.lanrelor.telva.parser.multimedia;

import android.util.Xml;

import com.lanrelor.telva.modelo.multimedia.Foto;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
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

public class LeerFotos {
	/**
	 * Set at the start of each parseFotos call and copied into every Foto built afterwards. It
	 * holds the address of the last call.
	 */
	private static String xmlGaleria;

	// tags usadas
	private static final String FOTO = "foto";
	private static final String MINIATURA = "miniatura";
	private static final String IMAGEN1 = "imagen1";
	private static final String ANCHO = "ancho";
	private static final String ALTO = "alto";
	private static final String ANTETITULO = "antetitulo";
	private static final String FIRMA_FOTO = "firma_foto";
	private static final String TITULO = "titulo";
	private static final String ENTRADILLA = "entradilla";
	private static final String ALBUM = "album";

	private static final LogManager logManager
			= new LogManager(LeerFotos.class.getName());


	/**
	 * xml is the gallery address, not its content. Only a pull parse error falls back to DOM. A
	 * bad address or a read error is logged and returns what was collected so far, possibly
	 * nothing.
	 */
	public static List<Foto> parseFotos(String xml) {

		List<Foto> listaFotos = new ArrayList<Foto>();
		try {

			URL url = new URL(xml);

			xmlGaleria=xml;

			// En nuestro esquema el elemento raíz es album
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the stream.
			parser.setInput(url.openStream(),null);

			parser.nextTag();
			// The root must be album; otherwise require throws and the DOM pass runs instead.
			parser.require(XmlPullParser.START_TAG, null, ALBUM);
			while (parser.next() != XmlPullParser.END_TAG) {
				// sólo nos contraremos con los tag start.
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();


				if (name.equals(FOTO)){
					// un nuevo item
					listaFotos.add (readFoto (parser));
				}else{
					/* otro tag */
					skip(parser);
				}
			}



		} catch (MalformedURLException e) {
			logManager.error("MalformedURLException: (" + xml + ") "
					+ e.getMessage());
		} catch (IOException e) {
			logManager.error("IOException in " + xml + ": " + e.getMessage());
		} catch (XmlPullParserException e1) { 
			logManager.error("XmlPullParserException in " + xml + ": "
					+ e1.getMessage());
			// lo parseamos con el DOM
			listaFotos.clear();
			listaFotos = parseDOM(listaFotos, xml);

		}

		return listaFotos;

	}

	/**
	 * Función que lee un datos y devuelve un objeto de tipo Foto con el contenido
	 *
	 * @param  parser el puntero al lector del XML
	 * @return un objeto tipo Foto
	 */
	private static Foto readFoto(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// inicializamos todos los datos
		String mThumbnail= "";
		String mImagen= "";
		int mAncho= 0;
		int mAlto= 0;
		String mAntetitulo= "";
		String mTitulo= "";
		String mFirmaFoto= "";
		String mTexto= "";
		// Tags inside foto may come in any order, and unknown ones are skipped. A field whose tag
		// is absent keeps its default of "" or 0.
		parser.require(XmlPullParser.START_TAG, null, FOTO);
		String name;
		while (parser.next() != XmlPullParser.END_TAG) { // mientras no sea un close, seguimos
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			name = parser.getName();
			if (name.equals(MINIATURA)){
				// los datos son la miniatura
				mThumbnail = readData(parser,MINIATURA);

			}else if (name.equals(IMAGEN1)){
				// la imagen
				mImagen = readData(parser,IMAGEN1);
			}else if (name.equals(ANCHO)){
				// Reset first so that a repeated or unparseable ancho gives 0 rather than an
				// earlier value. An empty element reads as "" and also ends as 0.
				mAncho = 0;
				try{
					mAncho = Integer.parseInt(readData(parser,ANCHO));
				} catch (NumberFormatException e){
					// do nothing
				}
			}else if (name.equals(ALTO)){
				mAlto = 0;
				try{
					mAlto = Integer.parseInt(readData(parser,ALTO));
				} catch (NumberFormatException e){
					// do nothing
				}
			}else if (name.equals(ANTETITULO)){
				mAntetitulo = readData(parser,ANTETITULO);
			}else if (name.equals(TITULO)){
				mTitulo = readData(parser,TITULO);
			}
			else if (name.equals(FIRMA_FOTO)){
				mFirmaFoto= readData(parser,FIRMA_FOTO);
			}
			else if (name.equals(ENTRADILLA)){
				mTexto= readData(parser,ENTRADILLA);
			}else{
				skip(parser);
			}
		}

		return new Foto(xmlGaleria, mThumbnail, mImagen,
				mAncho,  mAlto, mAntetitulo,
				mTitulo,  mFirmaFoto,mTexto);
	}


	/**
	 * Lee un dato
	 *
	 * @param  parser el parseador del stream
	 * @return el texto en formate string
	 */
	private static String readData(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tagName);
		String texto = readText (parser);

		parser.require(XmlPullParser.END_TAG, null, tagName);
		return texto;
	}

	/**
	 * Lee un Texto
	 *
	 * @param  parser el parseador del stream
	 * @return el texto en formate string
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		// An empty element goes straight to END_TAG, so result stays "" and the parser already
		// sits on the closing tag that readData requires. After text, nextTag moves onto that tag;
		// a child element inside makes the require throw.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}


	/*
	 * Mueve parser entre los tags
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// The parser must be on a START_TAG and ends on its matching END_TAG, so the caller's
		// next() moves past the whole subtree.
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

	/*
	 * Parsea con el DOM en caso de error con el pull.
	 */
	private static List<Foto> parseDOM(List<Foto> listaFotos, String xml) {

		// The caller empties the list first, as this reads every entry again. The document is
		// downloaded again.
		try {

			URL url = new URL(xml);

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

			// Le aplicamos el método el método normalize al elemento raíz.
			// El método normalize pone todo el texto en "su sitio".
			doc.getDocumentElement().normalize();

			// obtenemos una lista de los tags foto.
			NodeList listaNodos = doc.getElementsByTagName(FOTO);

			for (int i = 0; i < listaNodos.getLength(); i++) { // recorremos todos los tag foto
				listaFotos.add(parseNode(listaNodos.item(i)));
			}
		} catch (MalformedURLException e) {
			logManager.error("MalformedURLException in " + xml + ": "
					+ e.getMessage());
		} catch (ParserConfigurationException e) {
			logManager.error("ParserConfigurationException in " + xml + ": "
					+ e.getMessage());
		} catch (SAXException e) {
			logManager.error("SAXException in " + xml + ": " + e.getMessage());
		} catch (IOException e) {
			logManager.error("IOException in " + xml + ": " + e.getMessage());
		}

		return listaFotos;
	}

	/**
	 * Lee un nodo y devuelve un objeto de tipo FOTO con el contenido
	 *
	 * @param  item el nodo a parsear
	 * @return la foto
	 */
	private static Foto parseNode(Node item) {



		Element elemento = (Element) item;

		// RECOGEMOS DATOS DE MINIATURA
		NodeList nodos = elemento.getElementsByTagName(MINIATURA);
		Element datos = (Element) nodos.item(0);
		// A missing miniatura, imagen1, antetitulo, titulo, firma_foto or entradilla gives "", as on
		// the pull path. Text is not trimmed here.
		String mThumbnail = datos == null ? "" : datos.getTextContent();

		// RECOGEMOS DATOS de IMAGEN1

		Element imagen1 = (Element) elemento.getElementsByTagName(IMAGEN1).item(0);
		String mImagen = imagen1 == null ? "" : imagen1.getTextContent();

		int mAncho = 0;
		try{
			// On this path ancho and alto are read as attributes of imagen1. getAttribute gives ""
			// when one is absent, which fails to parse and leaves 0.
			mAncho = Integer.parseInt(imagen1 == null ? "" : imagen1.getAttribute(ANCHO));
		}catch (NumberFormatException e){
			// do nothing
		}

		int mAlto = 0;
		try{
			mAlto = Integer.parseInt(imagen1 == null ? "" : imagen1.getAttribute(ALTO));
		} catch (NumberFormatException e){
			// do nothing
		}

		// RECOGEMOS DATOS DE ANTETITULO
		Element antetitulo = (Element) elemento.getElementsByTagName(ANTETITULO).item(0);
		String mAntetitulo = antetitulo == null ? "" : antetitulo.getTextContent();

		// TITULO

		Element titulo = (Element) elemento.getElementsByTagName(TITULO).item(0);
		String mTitulo = titulo == null ? "" : titulo.getTextContent();


		// FIRMA_FOTO	
		Element firmaFoto = (Element) elemento.getElementsByTagName(FIRMA_FOTO).item(0);
		String mFirmaFoto = firmaFoto == null ? "" : firmaFoto.getTextContent();

		//TEXTO	
		Element entradilla = (Element) elemento.getElementsByTagName(ENTRADILLA).item(0);
		String mTexto = entradilla == null ? "" : entradilla.getTextContent();

		// devolvemos los datos todo OK
		return new Foto(xmlGaleria, mThumbnail, mImagen,
				mAncho,  mAlto, mAntetitulo,
				mTitulo,  mFirmaFoto,mTexto);



	}

}
