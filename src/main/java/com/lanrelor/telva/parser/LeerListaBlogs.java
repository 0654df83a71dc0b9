package com.lanrelor.telva.parser;

import android.util.Xml;

import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.modelo.BlogDirectory;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns each item element of the blog directory feed into a BlogDirectory. The pull parser runs
 * first; on XmlPullParserException the same URL is fetched again and read with DOM.
 */
public class LeerListaBlogs {

    // variable constantes para la gestion del XML
    private static final String CHANNEL="channel",ITEM="item",TITLE="title",LINK="link",AUTHOR="author",DESCRIPTION="description",IMAGE="image",URL="url";
    private static final LogManager logManager = new LogManager(LeerListaBlogs.class.getName());

    /**
     * Método que se encarga de realiza el parse del XML que contiene todos los blogs,
     * entre ellos se distribuye por categorias
     * @return devuelve una lista de blogs resultante del parser
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public static List<BlogDirectory> parse() throws SAXException, IOException {
        // This list becomes null only when the URL is malformed; IOException and SAXException
        // reach the caller.
        List<BlogDirectory> listaBlogs = new ArrayList<>();
        XmlPullParser parserXML;
        try {
            // inicializamos parserXML para leer el XML de los blogs por categoria
            URL url = new URL("https://estaticos.revista.example/blogs/categorias/todo-revista.xml");
            parserXML = Xml.newPullParser();
            parserXML.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the stream.
            parserXML.setInput(url.openStream(), null);
            // The first call lands on the root element and the second on its first child, which
            // require then insists is channel; any other layout throws XmlPullParserException and
            // hands the read to parseDOM.
            parserXML.nextTag();
            parserXML.nextTag();
            parserXML.require(XmlPullParser.START_TAG, null, CHANNEL);
            int contador = 0;

            // comienza el parse del XML, como máximo se leen 25 blogs
            while (parserXML.next() != XmlPullParser.END_TAG && contador < TelvaApplication.MAX_ITEMS) {
                // The loop ends at channel's own closing tag or after 25 items. next() runs before
                // the count test, so one more event is consumed once the cap is reached.
                if (parserXML.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parserXML.getName().equals(ITEM)) {
                    //add a la lista el blog leido
                    listaBlogs.add(readBlog(parserXML));
                    contador++;
                } else {
                    // Children of channel other than item are consumed whole, with all their
                    // nested tags.
                    skip(parserXML);
                }
            }
        }
        catch (MalformedURLException e1) {
            //resetea la lista
            listaBlogs=null;
            logManager.error("MalformedURL: "+ e1.getMessage());
        }
        catch (XmlPullParserException e) {
            //si da algún fallo al intentar leer el XML mediante SAX se utiliza DOM para el XML
            logManager.error("XmlPullParserException: " + e.getMessage());
            // The items read so far are dropped, since parseDOM reads every item again into this list.
            listaBlogs.clear();
            listaBlogs = parseDOM(listaBlogs);
        }
        return listaBlogs;
    }

    /**
     * Para las etiquetas que comienzan con una etiqueta de blog se mira no anidadamente si se cada uno un parametro
     * del objeto se cogen los datos.
     * @param parserXML XmlPullParser asociado al fichero al leerlo mediante SAX
     * @return Devuelve el blog leido
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    private static BlogDirectory readBlog(XmlPullParser parserXML) throws IOException, XmlPullParserException {
        //variables para la creacion del objeto Blog
        String mTitle = "", mLink = "", mUrlWeb = "", mAuthor = "", mLastPost = "", mUrlImagen = "";

        // Runs until the item's closing tag; a field whose tag is absent keeps the empty string.
        while (parserXML.next() != XmlPullParser.END_TAG) {
            if (parserXML.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            //veo que etiqueta es para intentar sacar el contenido
            String name = parserXML.getName();
            if (name.equals(DESCRIPTION)) {
                // el title es el texto de la descripcion anterior al primer <p>
                mTitle=readData(parserXML,DESCRIPTION);
                // The description must contain "<p>", and the name is the text before it minus one
                // more character, then trimmed. Example: "Blog name <p>..." has "<p>" at 10, so
                // substring(0, 9) gives "Blog name".
                int index = mTitle.indexOf("<p>");
                mTitle=mTitle.substring(0, index - 1).trim();
            }
            else if (name.equals(LINK)) {
                mLink=readData(parserXML, LINK);
                //hay que sacar el link para utilizarlo como url
                int index = mLink.indexOf("rss/");
                mUrlWeb = mLink.substring(0,index).replace("estaticos","www");
            }
            else if (name.equals(AUTHOR)) {
                mAuthor = readData(parserXML, AUTHOR);
            }
            else if (name.equals(TITLE)) {
                mLastPost=readData(parserXML, TITLE);
            }
            else if (name.equals(IMAGE)) {
                // Only url inside image is read and its other children are skipped; this loop
                // stops on image's closing tag, so the outer loop goes on with the next sibling.
                while (parserXML.next() != XmlPullParser.END_TAG) {
                    if (parserXML.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    name = parserXML.getName();
                    if (name.equals(URL)) {
                        mUrlImagen=readData(parserXML,URL);
                    } else {
                        skip(parserXML);
                    }
                }
            }
            else {
                skip(parserXML);
            }
        }

        //cuando salio del bucle while hemos terminado de leer un blog por lo que podemos crear el objeto
        return new BlogDirectory(mTitle,mLink,mUrlWeb,mAuthor,mLastPost,mUrlImagen);
    }

    /**
     * Método para obtener el texto de un tag sin tener en cuenta la anidación
     * @param parserXML XmlPullParser asociado al fichero al leerlo mediante SAX
     * @param tagName Nombre del tag cuyo texto se obtiene
     * @return Devuelve el texto del tag especificado
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    private static String readData(XmlPullParser parserXML, String tagName) throws IOException, XmlPullParserException {
        // The parser must start on tagName and finish on its closing tag, otherwise require throws
        // XmlPullParserException.
        parserXML.require(XmlPullParser.START_TAG, null, tagName);
        String texto = readText(parserXML);
        parserXML.require(XmlPullParser.END_TAG, null, tagName);
        return texto;
    }

    /**
     * Método que obtiene el texto del siguiente tag
     * @param parserXML XmlPullParser asociado al fichero al leerlo mediante SAX
     * @return Devuelve el texto del tag solicitado
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    private static String readText(XmlPullParser parserXML) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element next() is already the END_TAG, so "" is returned and the parser
        // stays there. After text, nextTag moves to the closing tag; a child element there instead
        // makes readData's second require throw.
        if (parserXML.next() == XmlPullParser.TEXT) {
            result = parserXML.getText();
            parserXML.nextTag();
        }
        return result;
    }

    /**
     * Método usado para "saltarse" la lectura de las etiquetas que no se necesitan o ya se han leido en una función anterior
     * @param parserXML XmlPullParser asociado al fichero al leerlo mediante SAX
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private static void skip(XmlPullParser parserXML) throws XmlPullParserException, IOException {
        // Must be called on a START_TAG. depth counts open tags so nested elements are consumed
        // whole, and it returns on the matching END_TAG, ready for the caller's next().
        if (parserXML.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parserXML.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Metodo para leer el XML mediante DOM
     * @param listaBlogs lista que se pasa para completarla y devolverla
     * @return  lista de blogs para devolver (listaBlogs)
     * @throws java.io.IOException
     * @throws org.xml.sax.SAXException
     */
    private static List<BlogDirectory> parseDOM(List<BlogDirectory> listaBlogs) throws IOException, SAXException {
        try {
            URL url = new URL("https://estaticos.revista.example/blogs/categorias/todo-revista.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // External entities are turned off; if the factory rejects either feature, parsing
                // goes on with its defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // el parser no admite estas opciones, no resuelve entidades externas
            }
            DocumentBuilder db = dbf.newDocumentBuilder();

            //Se obtiene la lista completa de elemeto "item"
            Document doc = db.parse(new InputSource(url.openStream()));
            // normalize merges adjacent text nodes so getTextContent reads one run of text.
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName(ITEM);
            NodeList lista;
            Element datos;

            //por cada item (blog) se recogen los datos
            for ( int i = 0; i < nodeList.getLength(); i++) {
                // Every item is read here, with no 25-item cap, and the name is not trimmed.
                Node nodo = nodeList.item(i);
                Element elemento = (Element) nodo;

                //title => description sin los html
                lista = elemento.getElementsByTagName(DESCRIPTION);
                // getElementsByTagName matches at any depth, so item(0) is the first match within
                // the item in document order. Each item must hold description, link, author, title
                // and image with url, since item(0) is used without a check.
                datos = (Element) lista.item(0);
                String mTitle = datos.getTextContent();
                int index = mTitle.indexOf("<p>");
                // Same rule as readBlog: "<p>" must be present in the description.
                mTitle = mTitle.substring(0, index - 1);

                //url => link sin el rss/*
                lista = elemento.getElementsByTagName(LINK);
                datos = (Element) lista.item(0);
                String mLink = datos.getTextContent();
                index = mLink.indexOf("rss/");
                String mUrlWeb = mLink.substring(0,index).replace("estaticos","www");

                //author
                lista = elemento.getElementsByTagName(AUTHOR);
                datos = (Element) lista.item(0);
                String mAuthor = datos.getTextContent();

                //lastPost => title
                lista = elemento.getElementsByTagName(TITLE);
                datos = (Element) lista.item(0);
                String mLastPost = datos.getTextContent();

                //imagen
                lista = elemento.getElementsByTagName(IMAGE);
                datos = (Element) lista.item(0);
                //url de imagen
                lista = datos.getElementsByTagName(URL);
                datos = (Element) lista.item(0);
                String mUrlImagen = datos.getTextContent();

                //se add el objeto Blog a la lista
                BlogDirectory blog = new BlogDirectory(mTitle, mLink, mUrlWeb,mAuthor,mLastPost,mUrlImagen);
                listaBlogs.add(blog);
            }
        }catch (ParserConfigurationException e) {
            // Only a builder configuration failure is caught and the list comes back as it was;
            // IOException and SAXException propagate.
            logManager.error("ParseConfiguration: " + e.getMessage());
        }

        return listaBlogs;
    }

}
