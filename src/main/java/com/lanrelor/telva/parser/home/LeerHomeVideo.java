package com.lanrelor.telva.parser.home;

import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.telva.parser.LeerNoticias;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LeerHomeVideo {

	// elementos usados.
	private static final String GUID = "guid";
	private static final String CATEGORY = "category";
	private static final String TITLE = "title";
	private static final String LINK = "link";
	private static final String CREATOR = "dc:creator";
	private static final String PUB_DATE = "pubDate";
	private static final String DESCRIPTION = "description";
	private static final String MEDIA_CONTENT = "media:content";
	private static final String MEDIA_THUMBNAIL = "media:thumbnail";
	private static final String URL = "url";
	private static final String MEDIUM = "medium";
	private static final String VIDEO = "video";
	private static final String IMAGE = "image";

	/**
	 * xml is the document text itself. Returns the first item with ue:tipo 4 as a GaleriaVideo,
	 * or null if there is none.
	 */
	public static GaleriaVideo parse(String xml)
			throws SAXException, IOException {

		List<Element> items = LeerHomePublications.leerItems(xml, 4);
		return items.isEmpty() ? null : parseNode(items.get(0));

	}// funcion tipo parse.

	/**
	 * Lee un item y devuelve la GaleriaVideo con su contenido: el vídeo es el media:content
	 * de medium="video" y la imagen el de medium="image".
	 */
	private static GaleriaVideo parseNode(Element elemento) {

		String idUnico = LeerNoticias.leerTexto(elemento, GUID);
		String mCategoria = LeerNoticias.leerTexto(elemento, CATEGORY);
		String mTitulo = LeerNoticias.leerTexto(elemento, TITLE);
		String mTexto = LeerNoticias.leerTexto(elemento, DESCRIPTION);
		String mAutor = LeerNoticias.leerTexto(elemento, CREATOR);
		String mFecha = LeerNoticias.parseFecha(LeerNoticias.leerTexto(elemento, PUB_DATE));
		String mEnlace = LeerNoticias.leerTexto(elemento, LINK);
		Element thumbnail = (Element) elemento.getElementsByTagName(MEDIA_THUMBNAIL).item(0);
		String mThumbnail = thumbnail == null ? "" : thumbnail.getAttribute(URL);

		String mImagen = "";
		String mUrlVideo = "";
		NodeList medios = elemento.getElementsByTagName(MEDIA_CONTENT);
		for (int i = 0; i < medios.getLength(); i++) {
			Element medio = (Element) medios.item(i);
			if (mUrlVideo.equals("") && VIDEO.equals(medio.getAttribute(MEDIUM))) {
				mUrlVideo = medio.getAttribute(URL).replace(".flv", ".mp4");
			} else if (mImagen.equals("") && IMAGE.equals(medio.getAttribute(MEDIUM))) {
				mImagen = medio.getAttribute(URL);
			}
		}

		return new GaleriaVideo(idUnico, mCategoria, mTitulo, mTexto, mAutor,
				mFecha, mImagen, mThumbnail, mUrlVideo, mEnlace);
	}

}
