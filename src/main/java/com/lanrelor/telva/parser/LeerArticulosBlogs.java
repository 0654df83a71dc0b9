package com.lanrelor.telva.parser;

import android.util.Xml;

import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Enlace;
import com.lanrelor.telva.modelo.Imagen;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Texto;
import com.lanrelor.telva.modelo.Video;
import com.lanrelor.telva.modelo.YoutubeVideo;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser para leer los RSS de los blogs
 * 
 */
public class LeerArticulosBlogs {

	// Constantes de los datos de interés del blog
	private static final String DESCRIPTION = "description"; //$NON-NLS-1$
	private static final String TITLE = "title"; //$NON-NLS-1$
	private static final String LINK = "link"; //$NON-NLS-1$
	private static final String PUB_DATE = "pubDate"; //$NON-NLS-1$
	private static final String GUID = "guid"; //$NON-NLS-1$
	private static final String CHANNEL = "channel"; //$NON-NLS-1$
	private static final String ITEM = "item"; //$NON-NLS-1$

	private static final LogManager logManager = new LogManager(LeerArticulosBlogs.class.getName());
	
	/**
	 * Este método carga el objeto InputStream en un parser para extraer la información referente a los posts del blog
	 * 
	 * @param urlString
	 *            url del InputStream
	 * @return lista de posts
	 * @throws IOException
	 *             excepción por si fallara el stream
	 * @throws SAXException
	 *             Excepción por si fallara XML
	 */
	public static List<BlogPost> parse(String urlString) throws SAXException, IOException {

		List<BlogPost> listaItems = new ArrayList<BlogPost>();

		try {
			URL url = new URL(urlString);
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, prefixed elements are reported under their qualified name, for
			// example "dc:creator". They match no constant and are skipped.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser take the encoding from the stream itself.
			parser.setInput(url.openStream(), null);
			// The two nextTag calls step from the document start onto the root element and then
			// onto its first child. require throws if that child is not channel, which sends the
			// whole feed to the DOM fallback.
			parser.nextTag();
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, CHANNEL);

			String blogTitle = ""; //$NON-NLS-1$
			int contador = 0;
			// The loop stops at channel's end tag or after 25 items. contador counts only items.
			// An item that appears before the channel title gets an empty blogTitle.
			while (parser.next() != XmlPullParser.END_TAG && contador < TelvaApplication.MAX_ITEMS) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals(TITLE)) {
					blogTitle = readData(parser, TITLE);
				} else if (name.equals(ITEM)) {
					String mTitle = "";
					String mLink = "";
					// This stays null when the item has no description element.
					List<ObjetoDescripcion> descripcion = null;
					String mFecha = "";
					int guid = 0;

					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						String tag = parser.getName();

						if (tag.equals(TITLE)) {
							mTitle = readData(parser, TITLE);
						} else if (tag.equals(LINK)) {
							mLink = readData(parser, LINK);
						} else if (tag.equals(DESCRIPTION)) {
							String mDescripcion = readData(parser, DESCRIPTION);
							// mLink is whatever link has been read so far. If description comes
							// before link in the item, the embedded-video links get an empty URL.
							descripcion = descomponerDescripcion(mDescripcion, mLink);
						} else if (tag.equals(PUB_DATE)) {
							mFecha = readData(parser, PUB_DATE);
							// The date is reduced to day, month and year. "Tue, 5 Mar 2013
							// 10:00:00 +0100" becomes "05 marzo 2013". Month names outside the
							// Spanish abbreviations are kept as written, and unmatched dates keep
							// the raw pubDate text.
							Pattern pattern = Pattern.compile("[0-9]{1,2}\\s*[A-Za-z]+\\s*[0-9]{4}"); //$NON-NLS-1$
							Matcher matcher = pattern.matcher(mFecha);
							if (matcher.find()) {
								String sFecha = matcher.group();
								String[] partesFecha = sFecha.split(" "); //$NON-NLS-1$
								String dia = partesFecha[0];
								String mes = partesFecha[1];
								String year = partesFecha[2];
								if (dia.length() == 1) {
									dia = "0".concat(dia); //$NON-NLS-1$
								}
								if (mes.equalsIgnoreCase("Ene")) { //$NON-NLS-1$
									mes = "enero"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Feb")) { //$NON-NLS-1$
									mes = "febrero"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Mar")) { //$NON-NLS-1$
									mes = "marzo"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Abr")) { //$NON-NLS-1$
									mes = "abril"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("May")) { //$NON-NLS-1$
									mes = "mayo"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Jun")) { //$NON-NLS-1$
									mes = "junio"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Jul")) { //$NON-NLS-1$
									mes = "julio"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Ago")) { //$NON-NLS-1$
									mes = "agosto"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Sep")) { //$NON-NLS-1$
									mes = "septiembre"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Oct")) { //$NON-NLS-1$
									mes = "octubre"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Nov")) { //$NON-NLS-1$
									mes = "noviembre"; //$NON-NLS-1$
								} else if (mes.equalsIgnoreCase("Dic")) { //$NON-NLS-1$
									mes = "diciembre"; //$NON-NLS-1$
								}
								mFecha = dia + " " + mes + " " + year;
							}
						} else if (tag.equals(GUID)) {
							// guid must be plain integer text. The NumberFormatException thrown
							// otherwise is not caught here.
							guid = Integer.parseInt(readData(parser, GUID));
						} else {
							skip(parser);
						}
					}
					BlogPost publi = new BlogPost(blogTitle, mTitle, urlString, mLink, mFecha, descripcion, guid);
					listaItems.add(publi);
					contador++;
				} else {
					skip(parser);
				}
			}
		} catch (MalformedURLException e1) {
			// A malformed URL returns an empty list. IOException from opening the stream
			// propagates to the caller.
			logManager.error("MalformedURL: " + e1.getMessage()); //$NON-NLS-1$
		} catch (XmlPullParserException e) {
			logManager.error("XmlPullParserException: " + e.getMessage()); //$NON-NLS-1$
			// parseDOM downloads the feed again and appends to this same list, so posts read
			// before the pull error stay in it.
			listaItems = parseDOM(listaItems, urlString); // si falla con Pull tratamos el RSS mediante DOM
		}

		return listaItems;
	}

	/**
	 * Verifica si existe el elemento XML y lo lee
	 * 
	 * @param parser
	 *            parser de la cadena de caracteres a tratar
	 * @param clave
	 *            etiqueta XML a buscar
	 * @return valor asociado a la etiqueta
	 * @throws IOException
	 *             excepción por si fallara el stream
	 * @throws XmlPullParserException
	 *             excepción por si fallara XML
	 */
	private static String readData(XmlPullParser parser, String clave) throws IOException, XmlPullParserException {
		// The caller must be positioned on the start tag named clave. The method returns
		// positioned on its matching end tag, and require throws if either tag differs.
		parser.require(XmlPullParser.START_TAG, null, clave);
		String texto = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, clave);
		return texto;
	}

	/**
	 * Lee el texto de un elemento XML
	 * 
	 * @param parser
	 *            parser de la cadena de caracteres a tratar
	 * @return texto del elemento XML
	 * @throws IOException
	 *             excepción por si fallara el stream
	 * @throws XmlPullParserException
	 *             excepción por si fallara XML
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = ""; //$NON-NLS-1$
		// For an empty element, next lands directly on the end tag, so nothing more is consumed
		// and the caller's require still matches.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Salta las etiquetas XML que no interesan, junto con todo su contenido
	 * 
	 * @param parser
	 *            parser de la cadena de caracteres a tratar
	 * @throws XmlPullParserException
	 *             excepción por si fallara XML
	 * @throws IOException
	 *             excepción por si fallara el stream
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Skip must start on a START_TAG and returns on its matching END_TAG, so the caller's
		// next() moves on to the following sibling. For <a><b/></a> depth goes 1, 2, 1, 0.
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

	/**
	 * Este método lee el RSS con DOM si ha fallado la lectura con XmlPullParser
	 * 
	 * @param listaItems
	 *            Lista de publicaciones a rellenar
	 * @param urlString
	 *            url del elemento a leer
	 * @return lista de publicaciones
	 * @throws IOException
	 *             excepción por si fallara el stream
	 * @throws SAXException
	 *             excepción por si fallara XML
	 */
	private static List<BlogPost> parseDOM(List<BlogPost> listaItems, String urlString) throws IOException, SAXException {
		
		try{
			URL url = new URL(urlString);
			DocumentBuilderFactory builderF = DocumentBuilderFactory.newInstance();
			// desactivamos las entidades externas si el parser lo permite
			try {
				// If the parser rejects these features, the failure is only logged and parsing
				// continues with its defaults.
				builderF.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				logManager.verbose("ParseConfiguration: " + e.getMessage());
			}
			DocumentBuilder db = builderF.newDocumentBuilder();
			Document doc = db.parse(new InputSource(url.openStream()));
			// Normalizing merges adjacent text nodes, so getTextContent returns one continuous
			// value.
			doc.getDocumentElement().normalize();
			// variables para almacenar los datos del item a leer
			String blogTitle;
			String mTitle;
			String mLink;
			String mDescripcion;
			List<ObjetoDescripcion> descripcion;
			String mFecha;
			int guid;
			// obtenemos el nombre del blog
			NodeList nodeTitle = doc.getElementsByTagName(TITLE);
			Node nodoTitle = nodeTitle.item(0);
			Element element = (Element) nodoTitle;
			blogTitle = element.getTextContent();
			// procesamos los items del RSS, como máximo 25
			NodeList nodeList = doc.getElementsByTagName(ITEM);
			int totalNodos = nodeList.getLength();
			int totalArticulos;
			if (totalNodos < TelvaApplication.MAX_ITEMS) {
				totalArticulos = totalNodos;
			} else {
				totalArticulos = TelvaApplication.MAX_ITEMS;
			}
			for (int i = 0; i < totalArticulos; i++) {
				Node nodo = nodeList.item(i);
				Element elemento = (Element) nodo;
				// Every item must contain title, link, description, pubDate and guid descendants.
				// Otherwise item(0) is null.
				NodeList lista = elemento.getElementsByTagName(TITLE);
				mTitle = ((Element) lista.item(0)).getTextContent();
				lista = elemento.getElementsByTagName(LINK);
				mLink = ((Element) lista.item(0)).getTextContent();
				lista = elemento.getElementsByTagName(DESCRIPTION);
				mDescripcion = ((Element) lista.item(0)).getTextContent();
				descripcion = descomponerDescripcion(mDescripcion, mLink);
				lista = elemento.getElementsByTagName(PUB_DATE);
				mFecha = ((Element) lista.item(0)).getTextContent();
				Pattern pattern = Pattern.compile("[0-9]{1,2}\\s*[A-Za-z]+\\s*[0-9]{4}");
				Matcher matcher = pattern.matcher(mFecha);
				if (matcher.find()) {
					String sFecha = matcher.group();
					String[] partesFecha = sFecha.split(" ");
					String dia = partesFecha[0];
					String mes = partesFecha[1];
					String year = partesFecha[2];
					if (dia.length() == 1) {
						dia = "0".concat(dia);
					}
					if (mes.equalsIgnoreCase("Ene")) {
						mes = "enero";
					} else if (mes.equalsIgnoreCase("Feb")) {
						mes = "febrero";
					} else if (mes.equalsIgnoreCase("Mar")) {
						mes = "marzo";
					} else if (mes.equalsIgnoreCase("Abr")) {
						mes = "abril";
					} else if (mes.equalsIgnoreCase("May")) {
						mes = "mayo";
					} else if (mes.equalsIgnoreCase("Jun")) {
						mes = "junio";
					} else if (mes.equalsIgnoreCase("Jul")) {
						mes = "julio";
					} else if (mes.equalsIgnoreCase("Ago")) {
						mes = "agosto";
					} else if (mes.equalsIgnoreCase("Sep")) {
						mes = "septiembre";
					} else if (mes.equalsIgnoreCase("Oct")) {
						mes = "octubre";
					} else if (mes.equalsIgnoreCase("Nov")) {
						mes = "noviembre";
					} else if (mes.equalsIgnoreCase("Dic")) {
						mes = "diciembre";
					}
					mFecha = dia + " " + mes + " " + year;
				}
				lista = elemento.getElementsByTagName(GUID);
				guid = Integer.parseInt(((Element) lista.item(0)).getTextContent());
				// creamos el objeto BlogPost con los datos leídos y lo añadimos a la lista
				BlogPost publi = new BlogPost(blogTitle, mTitle, urlString, mLink, mFecha, descripcion, guid);
				listaItems.add(publi);
			}
		} catch(ParserConfigurationException e){
			logManager.error("ParseConfiguration: " + e.getMessage());
		}

		return listaItems;
	}

	/**
	 * Este método sirve para descomponer la descripción de un Item en elementos según contenga un
	 * enlace, imagen, video, etc... 
	 * Se recogen en una lista para acceder a ellos posteriormente por separado
	 * 
	 * @param textoCompleto
	 *            texto completo a descomponer
	 * @param url
	 * 			  url del post a procesar
	 * @return Lista de Objetos descripción según el tipo de elemento
	 */
	private static List<ObjetoDescripcion> descomponerDescripcion(String textoCompleto, String url) {

		boolean finished = false;
		// sustituimos etiquetas <em> y <strong> por <i> y <b> para simplificar su procesado
		String s = textoCompleto.replaceAll("<strong>", "<b>").replaceAll("</strong>", "</b>").replaceAll("<em>","<i>").replaceAll("</em>", "</i>"); //$NON-NLS-1$
		// eliminamos los javascript que puede contener la descripción
		if (s.contains("<script")){
			int start = s.indexOf("<script");
			int end = s.indexOf("</script>") + "</script>".length();
			String textoNuevo = s.substring(0, start);
			textoNuevo = textoNuevo + s.substring(end);
			s = textoNuevo;
		}
		List<ObjetoDescripcion> descripcion = new ArrayList<ObjetoDescripcion>();
		// Each pass emits the text before the earliest marker, then that marker's object, and
		// continues with the remaining text. When no marker is left, the remainder becomes the
		// final Texto, which may be empty.
		while (!finished) {
			// buscamos marcadores para los enlaces, imágenes, videos propios y de Youtube
			int startEnlace = s.indexOf("<a "); //$NON-NLS-1$
			int startImagen = s.indexOf("<img"); //$NON-NLS-1$
			int startVideo = s.indexOf("<div class=\"video\""); 
			int startVideoYoutuBe = s.indexOf("<iframe"); 
			int startVideoEmbebido = s.indexOf("<span class=\"player-fotograma-video\"");
			if (startEnlace == -1 && startImagen == -1 && startVideo == -1 && startVideoYoutuBe == -1 && startVideoEmbebido == -1){
				// el elemento es simple texto así que lo incluimos en la lista completo y salimos del bucle
				ObjetoDescripcion texto = new Texto(s.substring(0));
				descripcion.add(texto);
				finished = true;
			} else {
				// Missing markers become Integer.MAX_VALUE so they never win the earliest-position
				// comparison. No two markers can start at the same index, so exactly one branch
				// below runs.
				if (startEnlace == -1) {
					startEnlace = Integer.MAX_VALUE;
				}
				if (startImagen == -1) {
					startImagen = Integer.MAX_VALUE;
				}
				if(startVideo == -1) {
					startVideo = Integer.MAX_VALUE;
				}
				if(startVideoYoutuBe == -1) {
					startVideoYoutuBe = Integer.MAX_VALUE;
				}
				if(startVideoEmbebido == -1) {
					startVideoEmbebido = Integer.MAX_VALUE;
				}
				if (startEnlace < startImagen && startEnlace < startVideo && startEnlace < startVideoYoutuBe && startEnlace < startVideoEmbebido) {
					ObjetoDescripcion texto = new Texto(s.substring(0, startEnlace));
					descripcion.add(texto);
					s = descomponerEnlace(descripcion, s.substring(startEnlace));
				} else if (startImagen < startEnlace && startImagen < startVideo && startImagen < startVideoYoutuBe && startImagen < startVideoEmbebido) {
					ObjetoDescripcion texto = new Texto(s.substring(0, startImagen));
					descripcion.add(texto);
					s = descomponerImagen(descripcion, s.substring(startImagen));
				} else if (startVideo < startEnlace && startVideo < startImagen && startVideo < startVideoYoutuBe && startVideo < startVideoEmbebido){
					ObjetoDescripcion texto = new Texto(s.substring(0,startVideo));
					descripcion.add(texto);
					s = descomponerVideo(descripcion, s.substring(startVideo));
				} else if (startVideoYoutuBe < startEnlace && startVideoYoutuBe < startImagen && startVideoYoutuBe < startVideo && startVideoYoutuBe < startVideoEmbebido) {
					ObjetoDescripcion texto = new Texto(s.substring(0,startVideoYoutuBe));
					descripcion.add(texto);
					s = descomponerVideoYoutuBe(descripcion, s.substring(startVideoYoutuBe));
				} else if (startVideoEmbebido < startEnlace && startVideoEmbebido < startImagen && startVideoEmbebido < startVideo && startVideoEmbebido < startVideoYoutuBe) {
					ObjetoDescripcion texto = new Texto(s.substring(0,startVideoEmbebido));
					descripcion.add(texto);
					s = descomponerVideoEmbebido(descripcion, s.substring(startVideoEmbebido), url);
				}
			}
		}
		return descripcion;
	}
	
	private static String descomponerVideoEmbebido(List<ObjetoDescripcion> descripcion, String textoCompleto, String url) {
		
		// añadimos un enlace al post con el video embebido; si el texto es "play" se muestra "Ver vídeo en la web"
		int end = textoCompleto.indexOf("</span>") + "</span>".length();
		// A value of 6 means indexOf returned -1 (-1 + 7), so no "</span>" exists and the rest of
		// the text is used.
		if (end == "</span>".length() - 1){
			end = textoCompleto.length();
		}
		String enlace = textoCompleto.substring(0, end);
		// The displayed text runs from the first '>' up to the next '<'.
		int startEnlace = enlace.indexOf(">") + 1;
		end = enlace.indexOf("<", startEnlace + 1);
		String text = enlace.substring(startEnlace, end);
		if (text.trim().equals("play")){
			text = "Ver vídeo en la web";
		}
		// Type 2 is the same code that descomponerEnlace gives external links. The target is the
		// post URL, not anything inside the span.
		Enlace play = new Enlace(url, text, Enlace.TIPO_ENLACE.EXTERNO);
		descripcion.add(play);
		logManager.verbose("EMBEDED: " + text + " - " + url);
		
		int posicionFinal = textoCompleto.indexOf("</span>") + "</span>".length();
		if (posicionFinal <= textoCompleto.length()) {
			String sFinal = textoCompleto.substring(posicionFinal);
			return sFinal;
		} else {
			return textoCompleto;
		}
		
	}

	/**
	 * Este método descompone la parte del texto que contiene el patrón de un enlace y recoge esta parte como 
	 * enlace añadiendo un Objeto ObjetoDescripcion de tipo Enlace. Posteriormente se devuelve el resto del texto para 
	 * continuar procesándolo
	 * 
	 * @param descripcion
	 *            lista a la que se añaden los elementos encontrados
	 * @param textoCompleto
	 *            texto completo a descomponer
	 * @return String con el resto del texto
	 */
	private static String descomponerEnlace(List<ObjetoDescripcion> descripcion, String textoCompleto) {
		
		// buscamos el enlace en la parte del texto que contiene el patrón de enlace
		int end = textoCompleto.indexOf("</a>") + "</a>".length(); //$NON-NLS-1$
		// A value of 3 (-1 + 4) means no "</a>" was found.
		if (end == "</a>".length() - 1){
			end = textoCompleto.length();
		}
		String enlace = textoCompleto.substring(0, end);
		// para extraer el texto del enlace nos posicionamos en el inicio y el final para extraerlos de la cadena
		int startEnlace = enlace.indexOf("href=") + "href=".length();
		end = enlace.indexOf("\"", startEnlace + 1); //$NON-NLS-1$
		if (end == -1) {
			// href sin comillas
			if (enlace.indexOf(" ", startEnlace) != -1){
				end = enlace.indexOf(" ", startEnlace);
			} else {
				end = enlace.indexOf(">");
			}
		} else {
			startEnlace++;
		}
		String href = enlace.substring(startEnlace, end);

		int startText = enlace.indexOf(">") + 1; //$NON-NLS-1$
		int endText = enlace.indexOf("</a>"); //$NON-NLS-1$
		if (endText == -1) {
			endText = enlace.length();
		}
		String text = enlace.substring(startText, endText);
		// A link wrapping an image is stored as an Imagen only. Its returned remainder is ignored,
		// because the rest is taken after "</a>" below.
		if(text.contains("<img ")){
			// si el texto es una imagen la tratamos como tal y la metemos en la descripción
			descomponerImagen(descripcion, text);
		} else {
			// Type codes are 0 album, 3 blog, 2 external and 1 news. They are tested in this order
			// against the whole anchor markup, not only the href.
			if (enlace.contains("revista.example/albumes/")) { //$NON-NLS-1$
				// si es un enlace que contiene "revista.example/albumes/" lo tratamos como un álbum de fotos
				Enlace album = new Enlace(href, text, Enlace.TIPO_ENLACE.ALBUM);
				descripcion.add(album);
			} else if (enlace.contains("revista.example/blogs/")){
				// si es enlace que contiene "revista.example/blogs/" lo tratamos como un blog
				Enlace blog = new Enlace(href, text, Enlace.TIPO_ENLACE.BLOGS);
				descripcion.add(blog);
			} else if (enlace.contains("target=_")){
				// si es un enlace que tiene portador "target=_" lo tratamos como enlace externo
				Enlace externo = new Enlace(href, text, Enlace.TIPO_ENLACE.EXTERNO);
				descripcion.add(externo);
			} else {
				// en cualquier otro caso consideramos que es una noticia
				Enlace noticia = new Enlace(href, text, Enlace.TIPO_ENLACE.NOTICIAS);
				descripcion.add(noticia);
			}
		}
		
		int posicionFinal = textoCompleto.indexOf("</a>") + "</a>".length();
		if (posicionFinal <= textoCompleto.length()) {
			String sFinal = textoCompleto.substring(posicionFinal);
			return sFinal;
		} else {
			return textoCompleto;
		}
	}
	
	/**
	 * Este método descompone la parte del texto que contiene el patrón de una imagen y recoge esta parte 
	 * añadiendo un Objeto ObjetoDescripcion de tipo Imagen. Posteriormente se devuelve el resto del texto para 
	 * continuar procesándolo
	 * 
	 * @param descripcion
	 *            lista a la que se añaden los elementos encontrados
	 * @param textoCompleto
	 *            texto completo a descomponer
	 * @return String con el resto del texto
	 */
	private static String descomponerImagen(List<ObjetoDescripcion> descripcion, String textoCompleto) {
		
		// buscamos la imagen en la parte del texto que contiene el patrón de imagen
		int end = textoCompleto.indexOf(">") + 1; //$NON-NLS-1$
		if (end == 0){
			end = textoCompleto.length();
		}
		String sImagen = textoCompleto.substring(0, end);
		// para extraer la url de la imagen nos posicionamos en el inicio y el final para extraerla de la cadena
		int startSrc = sImagen.indexOf("src=\"") + 5;
		end = sImagen.indexOf("\"", startSrc + 1); //$NON-NLS-1$
		String src = sImagen.substring(startSrc, end);
		Imagen imagen = new Imagen(src);
		descripcion.add(imagen);
		
		int posicionFinal = sImagen.length();
		if (posicionFinal <= textoCompleto.length()) {
			String sFinal = textoCompleto.substring(posicionFinal);
			return sFinal;
		} else {
			return textoCompleto;
		}
	}
	
	/**
	 * Este método descompone la parte del texto que contiene el patrón de un video de Telva y recoge esta parte 
	 * añadiendo la url del video y de la miniatura en un Objeto ObjetoDescripcion de tipo Video. Posteriormente 
	 * se devuelve el resto del texto para continuar procesándolo
	 * 
	 * @param descripcion
	 *            lista a la que se añaden los elementos encontrados
	 * @param textoCompleto
	 *            texto completo a descomponer
	 * @return String con el resto del texto
	 */
	private static String descomponerVideo(List<ObjetoDescripcion> descripcion, String textoCompleto) {
		
		// buscamos el video en la parte del texto que contiene el patrón de video
		int end = textoCompleto.indexOf("</div>") + 6; //$NON-NLS-1$
		if (end == 5){
			end = textoCompleto.length();
		}
		String sVideo = textoCompleto.substring(0, end);
		// para extraer la url de la imagen del video nos posicionamos en el inicio y el final para extraerla de la cadena
		int startImagen = sVideo.indexOf("var imagen");
		startImagen = sVideo.indexOf("'", startImagen) + 1;
		int endImagen = sVideo.indexOf("'", startImagen + 1); //$NON-NLS-1$
		String imagePreview = sVideo.substring(startImagen, endImagen);
		// para extraer la url del video nos posicionamos en el inicio y el final para extraerlo de la cadena
		int startVideo = sVideo.indexOf("var video");
		startVideo = sVideo.indexOf("'", startVideo) + 1;
		int endVideo = sVideo.indexOf("'", startVideo + 1); //$NON-NLS-1$
		String urlVideo = sVideo.substring(startVideo, endVideo).replace(".flv", ".mp4"); //$NON-NLS-1$
		Video video = new Video(urlVideo, imagePreview);
		descripcion.add(video);
		
		if (end <= textoCompleto.length()) {
			String sFinal = textoCompleto.substring(end);
			return sFinal;
		} else {
			return textoCompleto;
		}
	}
	
	/**
	 * Este método descompone la parte del texto que contiene el patrón de un video de YoutuBe y recoge esta parte 
	 * añadiendo la url del video y de la miniatura en un Objeto ObjetoDescripcion de tipo YoutubeVideo. Posteriormente 
	 * se devuelve el resto del texto para continuar procesándolo
	 * 
	 * @param descripcion
	 *            lista a la que se añaden los elementos encontrados
	 * @param textoCompleto
	 *            texto completo a descomponer
	 * @return String con el resto del texto
	 */
	private static String descomponerVideoYoutuBe(List<ObjetoDescripcion> descripcion, String textoCompleto) {
		
		// buscamos el video en la parte del texto que contiene el patrón de video
		int end = textoCompleto.indexOf("</iframe>") + 9; //$NON-NLS-1$
		// A value of 8 means no "</iframe>" was found.
		if (end == 8){
			end = textoCompleto.length();
		}
		String sYoutuBe = textoCompleto.substring(0, end);
		// para extraer la url del video de YoutuBe nos posicionamos en el inicio y el final para extraerla de la cadena
		int startSrc = sYoutuBe.indexOf("src=") + "src=".length();
		int endSrc = sYoutuBe.indexOf("\"", sYoutuBe.indexOf("src=\"") + "src=\"".length()); //$NON-NLS-1$
		if (endSrc == -1) {
			// src sin comillas
			if (sYoutuBe.indexOf(" ", startSrc) != -1){
				endSrc = sYoutuBe.indexOf(" ", startSrc);
			} else {
				endSrc = sYoutuBe.indexOf(">");
			}
		} else {
			startSrc++;
		}
		String srcVideo = sYoutuBe.substring(startSrc, endSrc);
		// la url del video
		String url = srcVideo.replace("embed/", "watch?v=");
		// url de la miniatura calculada a partir de la url del video
		String thumbnail = srcVideo.replace("www.", "img.").replace("embed", "vi").concat("/0.jpg"); //$NON-NLS-1$
		YoutubeVideo youtuBe = new YoutubeVideo(url, thumbnail);
		descripcion.add(youtuBe);
		
		if (end <= textoCompleto.length()) {
			String sFinal = textoCompleto.substring(end);
			return sFinal;
		} else {
			return textoCompleto;
		}
		
	}
}
