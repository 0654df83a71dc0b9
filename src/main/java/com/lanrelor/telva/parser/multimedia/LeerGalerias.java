package com.lanrelor.telva.parser.multimedia;

import android.util.Xml;

import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.modelo.multimedia.GaleriaFotos;
import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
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

public class LeerGalerias {
	/**
	 * Set from canal on each parseGalerias call and stored in every gallery built afterwards. It
	 * holds the channel of the last call.
	 */
	private static String categoria;

	// etquetas usadas
	private static final String MULTIMEDIA = "multimedia";
	private static final String ELEMENTO = "elemento";
	private static final String TIPO = "tipo";
	private static final String ID_UNICO = "idUnico";
	private static final String TITULO = "titulo";
	private static final String TEXTO = "texto";
	private static final String AUTOR = "autor";
	private static final String FECHA = "fecha";
	private static final String FOTO = "foto";
	private static final String FOTO_PEQUENA = "foto_pequena";
	private static final String MEDIA = "media";
	private static final String ENLACE = "enlace";

	private static final LogManager logManager = new LogManager(
			LeerGalerias.class.getName());

	/**
	 * xml is the feed address, not its content. At most 50 elemento tags are read. A pull parse
	 * error falls back to DOM, and any other failure is logged and returns what was read so far.
	 */
	public static List<Galeria> parseGalerias(String xml, String canal) {

		List<Galeria> listaGalerias = new ArrayList<Galeria>();
		categoria = canal;

		try {
			URL url = new URL(xml);

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(url.openStream(), null);

			parser.nextTag();

			parser.require(XmlPullParser.START_TAG, null, MULTIMEDIA);
			int contador = 0;
			// next() runs before the counter is checked, so once 50 elementos have been read one
			// more event is consumed and then the loop ends.
			while (parser.next() != XmlPullParser.END_TAG && contador < TelvaApplication.MAX_GALLERIES) {
				// sólo nos contraremos con los tag start.
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();

				if (name.equals(ELEMENTO)) {
					// un nuevo item
					int tipo = Integer.parseInt(parser.getAttributeValue(null,
							TIPO));
					// Only tipo 5 and tipo 3 become galleries, but every elemento counts toward
					// the 50.
					if (tipo == 5) {
						listaGalerias.add(readGaleriaFotos(parser));
					} else if (tipo == 3) {
						listaGalerias.add(readGaleriaVideos(parser));
					}
					contador++;
				} else {
					/* otro tag */
					skip(parser);
				}
			}

		} catch (MalformedURLException e) {
			logManager.error("MalformedURLException: " + e.getMessage());
		} catch (IOException e) {
			logManager.error("IOException in " + xml + ": " + e.getMessage());
		} catch (XmlPullParserException e1) {
			logManager.error("XmlPullParserException in " + xml + ":"
					+ e1.getMessage());
			// lo parseamos con el DOM
			listaGalerias.clear();
			listaGalerias = parseDOM(listaGalerias, xml);
		} catch (Exception e2) {
			logManager.error("Exception in " + xml + ": " + e2.getMessage());
		}

		return listaGalerias;
	}

	/**
	 * Función que lee una galeria de tipo GaleriavVideo con el contenido
	 * 
	 * @param parser
	 *            el puntero al lector del XML
	 * @return un objeto tipo GaleriaVideo
	 */
	private static GaleriaVideo readGaleriaVideos(XmlPullParser parser)
			throws IOException, XmlPullParserException {

		// inicializamos todos los datos
		String mImagen, mTexto, mEnlace, mAutor, mTitulo, mFecha, mUrlVideo, mThumbnail;

		mTitulo = mTexto = mEnlace = mAutor = mFecha = mImagen = mThumbnail = mUrlVideo = "";

		parser.require(XmlPullParser.START_TAG, null, ELEMENTO);

		// Attributes are readable only while on the START_TAG, so idUnico is taken before the loop
		// moves into the children.
		String idUnico = parser.getAttributeValue(null, ID_UNICO);

		String name;
		while (parser.next() != XmlPullParser.END_TAG) { // mientras no sea un
															// close, seguimos
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			name = parser.getName();
			if (name.equals(TITULO)) {
				// el título
				mTitulo = readData(parser, TITULO);

			} else if (name.equals(TEXTO)) {
				// el texto
				mTexto = readData(parser, TEXTO);
			} else if (name.equals(AUTOR)) {
				mAutor = readData(parser, AUTOR);
			} else if (name.equals(FECHA)) {
				mFecha = readData(parser, FECHA);
			} else if (name.equals(FOTO)) {
				mImagen = readData(parser, FOTO);
			} else if (name.equals(FOTO_PEQUENA)) {
				mThumbnail = readData(parser, FOTO_PEQUENA);

			} else if (name.equals(MEDIA)) {
				mUrlVideo = readData(parser, MEDIA);

				// replace changes every occurrence, e.g. "v/clip.flv" becomes "v/clip.mp4". URLs
				// without .flv are unchanged.
				mUrlVideo = mUrlVideo.replace(".flv", ".mp4");
			} else if (name.equals(ENLACE)) {
				mEnlace = readData(parser, ENLACE);

			} else {
				skip(parser);
			}
		}

		// devolvemos los datos todo OK
		return new GaleriaVideo(idUnico, categoria, mTitulo, mTexto, mAutor,
				mFecha, mImagen, mThumbnail, mUrlVideo, mEnlace);
	}

	/**
	 * Función que lee un datos y devuelve un objeto de tipo GaleriaFotos con el
	 * contenido
	 * 
	 * @param parser
	 *            el puntero al lector del XML
	 * @return un objeto tipo GaleriaFotos
	 */
	private static GaleriaFotos readGaleriaFotos(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		// inicializamos todos los datos
		String mImagen, mTexto, mEnlace, mAutor, mTitulo, mFecha, mXml, mThumbnail;

		mTitulo = mTexto = mEnlace = mAutor = mFecha = mImagen = mThumbnail = mXml = "";

		parser.require(XmlPullParser.START_TAG, null, ELEMENTO);

		String idUnico = parser.getAttributeValue(null, ID_UNICO);
		String name;
		// Child tags may come in any order. Unknown ones are skipped, and absent ones leave their
		// field as "".
		while (parser.next() != XmlPullParser.END_TAG) { // mientras no sea un
															// close, seguimos
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			name = parser.getName();
			if (name.equals(TITULO)) {
				// el título
				mTitulo = readData(parser, TITULO);

			} else if (name.equals(TEXTO)) {
				// el texto
				mTexto = readData(parser, TEXTO);
			} else if (name.equals(AUTOR)) {
				mAutor = readData(parser, AUTOR);

			} else if (name.equals(FECHA)) {
				mFecha = readData(parser, FECHA);
			} else if (name.equals(FOTO)) {
				mImagen = readData(parser, FOTO);
			} else if (name.equals(FOTO_PEQUENA)) {
				mThumbnail = readData(parser, FOTO_PEQUENA);

			} else if (name.equals(MEDIA)) {
				mXml = readData(parser, MEDIA); // este contiene la url de la
												// galeria
			} else if (name.equals(ENLACE)) {
				mEnlace = readData(parser, ENLACE);

			} else {
				skip(parser);
			}
		}

		// devolvemos los datos todo OK
		return new GaleriaFotos(idUnico, categoria, mTitulo, mTexto, mAutor,
				mFecha, mImagen, mThumbnail, mXml, mEnlace);
	}

	/**
	 * Lee un dato
	 * 
	 * @param parser
	 *            el parseador del stream
	 * @return el texto en formate string
	 */
	private static String readData(XmlPullParser parser, String tagName)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tagName);
		String texto = readText(parser);

		parser.require(XmlPullParser.END_TAG, null, tagName);
		return texto;
	}

	/**
	 * Lee un Texto
	 * 
	 * @param parser
	 *            el parseador del stream
	 * @return el texto en formate string
	 */
	private static String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		// An empty element yields END_TAG at once, so "" is returned with the parser already on
		// the closing tag that readData requires.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/*
	 * Mueve parser entre los tags
	 */
	private static void skip(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// This must start on a START_TAG and stops on its matching END_TAG. For <a><b/></a>: depth
		// starts at 1, <b> gives 2, </b> gives 1 and </a> gives 0.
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
	private static List<Galeria> parseDOM(List<Galeria> listaGalerias,
			String xml) {

		// The caller empties the list first, as this reads every entry again. The document is
		// downloaded again from the same address.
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

			// obtenemos una lista de los tags elemento.
			NodeList listaNodos = doc.getElementsByTagName(ELEMENTO);

			Node nodo;
			Element elemento;
			// limitamos a 50
			int totalNodos = listaNodos.getLength();
			// The DOM pass is capped at 50 too: 73 nodes gives 50, and 12 gives 12. The cap counts
			// every elemento, including those of other types.
			int totalGalerias = totalNodos < TelvaApplication.MAX_GALLERIES ? totalNodos : TelvaApplication.MAX_GALLERIES;

			for (int i = 0; i < totalGalerias; i++) { // recorremos todos los
														// tag elementos
				nodo = listaNodos.item(i);

				elemento = (Element) nodo;

				// getAttribute gives "" when tipo is absent, and parseInt("") throws
				// NumberFormatException, which none of these catches handle.
				int tipo = Integer.parseInt(elemento.getAttribute(TIPO));
				if (tipo == 5) {
					listaGalerias.add(parseNodeFotos(nodo));
				} else if (tipo == 3) {
					listaGalerias.add(parseNodeVideos(nodo));
				}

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

		return listaGalerias;
	}

	/**
	 * Lee un nodo y devuelve un objeto de tipo GaleriaFotos con el contenido
	 * 
	 * @param item
	 *            el nodo a parsear
	 * @return la galería de fotos
	 */
	private static GaleriaFotos parseNodeFotos(Node item) {

		Element elemento = (Element) item;

		// Here a missing idUnico gives "", while the pull path gives null. A missing child tag
		// gives "", as on the pull path.
		String idUnico = elemento.getAttribute(ID_UNICO);

		// RECOGEMOS DATOS DE TITULO
		NodeList nodos = elemento.getElementsByTagName(TITULO);
		Element datos = (Element) nodos.item(0);
		String mTitulo = datos == null ? "" : datos.getTextContent();

		// RECOGEMOS DATOS DE TEXTO

		Element texto = (Element) elemento.getElementsByTagName(TEXTO).item(0);
		String mTexto = texto == null ? "" : texto.getTextContent();

		// RECOGEMOS DATOS DE Autor

		Element autor = (Element) elemento.getElementsByTagName(AUTOR).item(0);
		String mAutor = autor == null ? "" : autor.getTextContent();

		// RECOGEMOS DATOS DE FECHA
		Element fecha = (Element) elemento.getElementsByTagName(FECHA).item(0);
		String mFecha = fecha == null ? "" : fecha.getTextContent();

		// FOTO

		Element foto = (Element) elemento.getElementsByTagName(FOTO).item(0);
		String mImagen = foto == null ? "" : foto.getTextContent();

		// FOTO_PEQUENA
		Element fotoPequena = (Element) elemento.getElementsByTagName(FOTO_PEQUENA)
				.item(0);
		String mThumbnail = fotoPequena == null ? "" : fotoPequena.getTextContent();

		// MEDIA
		Element media = (Element) elemento.getElementsByTagName(MEDIA).item(0);
		String mXml = media == null ? "" : media.getTextContent();

		// ENLACE
		Element enlace = (Element) elemento.getElementsByTagName(ENLACE)
				.item(0);
		String mEnlace = enlace == null ? "" : enlace.getTextContent();

		// devolvemos los datos todo OK
		return new GaleriaFotos(idUnico, categoria, mTitulo, mTexto, mAutor,
				mFecha, mImagen, mThumbnail, mXml, mEnlace);

	}

	/**
	 * Lee un nodo y devuelve un objeto de tipo GaleriaVideo con el contenido
	 * 
	 * @param item
	 *            el nodo a parsear
	 * @return la galería de vídeo
	 */
	private static GaleriaVideo parseNodeVideos(Node item) {

		Element elemento = (Element) item;

		String idUnico = elemento.getAttribute(ID_UNICO);

		// RECOGEMOS DATOS DE TITULO
		Element datos = (Element) elemento.getElementsByTagName(TITULO).item(0);
		String mTitulo = datos == null ? "" : datos.getTextContent();

		// RECOGEMOS DATOS DE TEXTO

		Element texto = (Element) elemento.getElementsByTagName(TEXTO).item(0);
		String mTexto = texto == null ? "" : texto.getTextContent();

		// RECOGEMOS DATOS DE Autor

		Element autor = (Element) elemento.getElementsByTagName(AUTOR).item(0);
		String mAutor = autor == null ? "" : autor.getTextContent();

		// RECOGEMOS DATOS DE FECHA
		Element fecha = (Element) elemento.getElementsByTagName(FECHA).item(0);
		String mFecha = fecha == null ? "" : fecha.getTextContent();

		// FOTO

		Element foto = (Element) elemento.getElementsByTagName(FOTO).item(0);
		String mImagen = foto == null ? "" : foto.getTextContent();

		// FOTO_PEQUENA
		Element fotoPequena = (Element) elemento.getElementsByTagName(FOTO_PEQUENA)
				.item(0);
		String mThumbnail = fotoPequena == null ? "" : fotoPequena.getTextContent();

		// MEDIA
		Element media = (Element) elemento.getElementsByTagName(MEDIA).item(0);
		String mUrlVideo = media == null ? "" : media.getTextContent();
		// This is the same .flv to .mp4 rewrite as the pull path, so both paths give the same
		// video URL.
		mUrlVideo = mUrlVideo.replace(".flv", ".mp4");

		// ENLACE
		Element enlace = (Element) elemento.getElementsByTagName(ENLACE)
				.item(0);
		String mEnlace = enlace == null ? "" : enlace.getTextContent();

		// devolvemos los datos todo OK
		return new GaleriaVideo(idUnico, categoria, mTitulo, mTexto, mAutor,
				mFecha, mImagen, mThumbnail, mUrlVideo, mEnlace);

	}

}
