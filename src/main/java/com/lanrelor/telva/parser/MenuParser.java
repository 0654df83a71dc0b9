package com.lanrelor.telva.parser;

import android.util.Xml;

import com.lanrelor.telva.modelo.MenuObject;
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the app menu XML into MenuObjects, one per top-level MenuItem, each with optional
 * sub-items. The pull parser is tried first, with DOM as the fallback on XmlPullParserException.
 */
public class MenuParser{

    // static vars para el parseo del XML
    private static final String MENU_ITEMS="MenuItems",ID_PARENT_MENU_ITEM="idParentMenuItem",MENU_ITEM="MenuItem",ID_MENU_ITEM="idMenuItem",MENU_SUB_ITEM="MenuSubItem",MENU_SUB_ITEMS="MenuSubItems",NAME="name",TIPO_SECCION="tipoSeccion",
                                URL_LINK="urlLink",URL_XML="urlXML";

    private static final LogManager logManager = new LogManager(MenuParser.class.getName());

    /**
     * Método que da comienzo al leer el menu desde el xml con metodo SAX para esto da comienzo al recorrido de los items generando
     * objetos MenuObject asociados a cada uno luego se van generando a partir de los subitems relacionados de esta forma no
     * se hace forzosamente para todos los items
     * @return Devolvemos la lista de los objetos generados
     * @throws javax.xml.parsers.ParserConfigurationException
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    public static List<MenuObject> leerMenu() throws ParserConfigurationException, SAXException, IOException {

        //variables XML para el parse
        List<MenuObject> lista = new ArrayList<>();
        XmlPullParser parserXML;

        try {
            //inicializacion del parser
            URL url = new URL("https://estaticos.revista.example/mobile/app/menu_revista_v2.xml");
            parserXML = Xml.newPullParser();
            parserXML.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parserXML.setInput(url.openStream(),null);
            // A single nextTag lands on the root, which must be MenuItems.
            parserXML.nextTag();
            parserXML.require(XmlPullParser.START_TAG, null, MENU_ITEMS);

            //comienza la lectura de los items del menu
            while (parserXML.next() != XmlPullParser.END_TAG) {
                // Text between tags is passed over; the loop ends at MenuItems' closing tag, and
                // children other than MenuItem are skipped whole.
                if (parserXML.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                // dependiendo de la caracteristica del tag de comienzo lo lee o se lo salta
                if (parserXML.getName().equals(MENU_ITEM)) {
                    //si es un Menu_Item se lee la categoria
                    int mCategoria=0,tipoSeccion=0;
                    // Absent tags keep these defaults: 0 for the ids and tipoSeccion, "" for text
                    // and null for submenus.
                    String mURL="",mTitle="",mUrlLink="";
                    List<MenuObject> submenus = null;
                    // Child tags are matched by name in any order; the object is built only after
                    // MenuItem's closing tag.
                    while (parserXML.next() != XmlPullParser.END_TAG) {
                        if (parserXML.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String tag = parserXML.getName();
                        if (tag.equals(ID_MENU_ITEM)) {
                            // An empty element arrives here as "" from readText, and parseInt
                            // throws NumberFormatException on it or on non-numeric text; nothing
                            // here catches it, so it reaches the caller.
                            mCategoria=Integer.parseInt(readData(parserXML, ID_MENU_ITEM));
                        } else if (tag.equals(TIPO_SECCION)) {
                            tipoSeccion=Integer.parseInt(readData(parserXML, TIPO_SECCION));
                        } else if (tag.equals(NAME)) {
                            mTitle=readData(parserXML, NAME);
                        }  else if (tag.equals(URL_XML)) {
                            mURL=readData(parserXML, URL_XML);
                        }  else if (tag.equals(URL_LINK)) {
                            mUrlLink=readData(parserXML, URL_LINK);
                        }  else if (tag.equals(MENU_SUB_ITEMS)) {
                            submenus=readSubmenus(parserXML);
                        }else {
                            skip(parserXML);
                        }
                    }
                    //SI YA TENEMOS TODOS LOS DATOS PODEMOS GENERAR EL OBJETO
                    lista.add(new MenuObject(mCategoria,tipoSeccion,mTitle,mURL,mUrlLink,submenus));
                }
                else {
                    skip(parserXML);
                }
            }
        }
        catch (MalformedURLException e) {
            // The URL is built before any reading, so the list returned on this path is always
            // empty, never null.
            logManager.error("MalformedURLException: "+ e.getMessage());
        }
        catch (XmlPullParserException e)    {
            //intenta leer el XML mediante DOM
            logManager.error("EXCEPTION: " + e.getMessage());
            // The items read so far are dropped, since parseDOM reads every item again into this list.
            lista.clear();
            lista = parseDOM(lista);
        }

        return lista;
    }

    /**
     * Método que lee los subitems de una etiqueta MenuSubItems
     * @param parserXML Parser al fichero XML, situado en el tag MenuSubItems
     * @return Devuelve la lista de subitems o null si no hay contenido
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    private static List<MenuObject> readSubmenus(XmlPullParser parserXML) throws IOException, XmlPullParserException{
        // The parser must be on the MenuSubItems start tag.
        parserXML.require(XmlPullParser.START_TAG, null, MENU_SUB_ITEMS);
        List<MenuObject> submenus=null;

        // The first event after the opening tag decides the result: an immediate END_TAG returns
        // null. Anything else, whitespace included, creates a list, so whitespace alone between
        // the tags gives an empty list rather than null. A first child tag with no whitespace
        // before it is read by the loop without a further next().
        if (parserXML.next() != XmlPullParser.END_TAG) {
            submenus= new ArrayList<>();
            while (parserXML.getEventType() == XmlPullParser.START_TAG || parserXML.next() != XmlPullParser.END_TAG) {
                if (parserXML.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if(parserXML.getName().equals(MENU_SUB_ITEM)){
                    //si es subItems entonces recorre los items de dentro
                    int mCategoria = 0, subCategoria = 0, tipoSeccion=0;
                    String mTitle = "", mURL = "",mUrlLink = "";
                    while (parserXML.next() != XmlPullParser.END_TAG) {
                        if (parserXML.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        String tag = parserXML.getName();
                        if (tag.equals(ID_MENU_ITEM)) {
                            // idMenuItem is the sub-item's own id and idParentMenuItem its
                            // parent's; the seven-argument constructor takes the parent id first.
                            subCategoria = Integer.parseInt(readData(parserXML, ID_MENU_ITEM));
                        } else if (tag.equals(TIPO_SECCION)) {
                            tipoSeccion=Integer.parseInt(readData(parserXML, TIPO_SECCION));
                        } else if (tag.equals(ID_PARENT_MENU_ITEM)) {
                            mCategoria = Integer.parseInt(readData(parserXML, ID_PARENT_MENU_ITEM));
                        } else if (tag.equals(NAME)) {
                            mTitle=readData(parserXML, NAME);
                        } else if (tag.equals(URL_XML)) {
                            mURL=readData(parserXML, URL_XML);
                        } else if (tag.equals(URL_LINK)) {
                            mUrlLink=readData(parserXML, URL_LINK);
                        } else {
                            skip(parserXML);
                        }
                    }
                    //SI YA TENEMOS TODOS LOS DATOS PODEMOS GENERAR EL OBJETO subItems
                    submenus.add(new MenuObject(mCategoria,subCategoria,tipoSeccion,mTitle,mURL,mUrlLink,null));
                }else {
                    skip(parserXML);
                }
            }
        }
        return submenus;
    }

    /**
     * Método que obtiene el texto de un tag concreto del XML
     * @param parserXML Parser al fichero XML
     * @param tagName Nombre del tag a leer
     * @return Devuelve el contenido del tag solicitado
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private static String readData(XmlPullParser parserXML, String tagName) throws IOException, XmlPullParserException {
        parserXML.require(XmlPullParser.START_TAG, null, tagName);
        String texto = readText(parserXML);
        parserXML.require(XmlPullParser.END_TAG, null, tagName);
        return texto;
    }

    /**
     * Método corto que devuelve el contenido de un tag omitiendo los elementos anidados
     * @param parserXML Parser al fichero XML
     * @return Devuelve el valor del tag
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private static String readText(XmlPullParser parserXML) throws IOException, XmlPullParserException {

        String result = "";
        // An empty element returns "" with the parser already on its END_TAG; after text, nextTag
        // moves to the closing tag.
        if (parserXML.next() == XmlPullParser.TEXT) {
            result = parserXML.getText();
            parserXML.nextTag();
        }
        return result;
    }

    /**
     * Método para saltarse las etiquetas no necesarias dentro del tag
     * @param parserXML Parser al fichero XML
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private static void skip(XmlPullParser parserXML) throws XmlPullParserException, IOException {
        // Must be called on a START_TAG; returns on the matching END_TAG, so the caller's next()
        // continues with the sibling.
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
     * Metodo secundario que realiza el parse si el parser falla con SAX
     * @param lista Se le pasa la lista para rellenar y devolver
     * @return Devuelve la lista de MenuObjects resultante del parse
     * @throws java.io.IOException
     * @throws org.xml.sax.SAXException
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    private static List<MenuObject> parseDOM(List<MenuObject> lista) throws ParserConfigurationException, IOException, SAXException {
        try {
            URL url = new URL("https://estaticos.revista.example/mobile/app/menu_revista_v2.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // External entities are turned off; if the factory rejects either feature, parsing
                // goes on with its defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // el parser no admite estas opciones, no resuelve entidades externas
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // MenuItem elements are found at any depth in the document.
            Document doc = builder.parse(url.openStream());
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName(MENU_ITEM);
            //Tratamos cada uno de los elementos
            for (int i = 0; i < nodeList.getLength(); i++) {
                // The lookups below also search the sub-items, so item(0) is the item's own value
                // only when it comes before MenuSubItems. idMenuItem, tipoSeccion, name and urlXML
                // are required, since item(0) is used without a check.
                Element elemento = (Element) nodeList.item(i);

                // => Saca el nodo correspondiente a id
                int mCategoria = Integer.parseInt(((Element) elemento.getElementsByTagName(ID_MENU_ITEM).item(0)).getTextContent());

                //tipoSeccion
                int tipoSeccion = Integer.parseInt(((Element) elemento.getElementsByTagName(TIPO_SECCION).item(0)).getTextContent());

                //title
                String mTitle = ((Element) elemento.getElementsByTagName(NAME).item(0)).getTextContent();

                // => Saca el nodo correspondiente a url
                String mURL = ((Element) elemento.getElementsByTagName(URL_XML).item(0)).getTextContent();

                // => Saca el nodo correspondiente a url del link
                String mUrlLink = "";
                // urlLink is optional; since the search reaches into sub-items, an item without
                // its own takes the first sub-item's.
                NodeList listaNodos = elemento.getElementsByTagName(URL_LINK);
                if (listaNodos!=null&&listaNodos.getLength()>0){
                    mUrlLink= ((Element) listaNodos.item(0)).getTextContent();
                }

                //Se optiene la lista de subItems
                NodeList lista_nodos = elemento.getElementsByTagName(MENU_SUB_ITEMS);
                //Se genera una lista de MenuObjects asociado al submenu
                List<MenuObject> submenus = parseSubmenus(lista_nodos);

                // => Se añade a la lista
                lista.add(new MenuObject(mCategoria,tipoSeccion,mTitle, mURL,mUrlLink,submenus));
            }
        }
        catch (MalformedURLException e) {
            // The list comes back unchanged here; ParserConfigurationException, IOException,
            // SAXException and NumberFormatException propagate.
            logManager.error("MalformedURLException: "+ e.getMessage());
        }

        return lista;
    }

    /**
     * Método para sacar los subItems de un Nodo de MenuItems
     * @param lista_nodos Los subItems en XML para generar los items necesarios
     * @return Devuelve la lista de subItems
     */
    private static List<MenuObject> parseSubmenus(NodeList lista_nodos) {
        // Only the first MenuSubItems element is read. When there is none, or it holds no
        // MenuSubItem, null is returned, as readSubmenus does for an absent or empty element.
        NodeList listaSubmenus = lista_nodos.getLength() == 0 ? lista_nodos : ((Element) lista_nodos.item(0)).getElementsByTagName(MENU_SUB_ITEM);
        List<MenuObject> submenus;
        if (listaSubmenus.getLength() == 0) {
            submenus = null;
        } else {
            submenus = new ArrayList<>();
            Element element, datos;
            NodeList lista;
            int idSubMenu,mCategoria,tipoSeccion;
            String mTitle,mURL,mUrlLink;
            for (int i = 0; i < listaSubmenus.getLength(); i++) {
                element = (Element) listaSubmenus.item(i);

                //id submenu
                datos = (Element) element.getElementsByTagName(ID_MENU_ITEM).item(0);
                idSubMenu = Integer.parseInt(datos.getTextContent());

                //tipoSeccion
                datos = (Element) element.getElementsByTagName(TIPO_SECCION).item(0);
                tipoSeccion = Integer.parseInt(datos.getTextContent());

                //categoria padre
                datos = (Element) element.getElementsByTagName(ID_PARENT_MENU_ITEM).item(0);
                mCategoria = Integer.parseInt(datos.getTextContent());

                //title
                datos = (Element) element.getElementsByTagName(NAME).item(0);
                mTitle = datos.getTextContent();

                // => Saca el nodo correspondiente a url
                datos = ((Element) element.getElementsByTagName(URL_XML).item(0));
                mURL = datos.getTextContent();

                //sacar url del link
                mUrlLink="";
                // urlLink is the only optional field of a sub-item; the other five must be present
                // and the ids numeric.
                lista = element.getElementsByTagName(URL_LINK);
                if (lista.getLength() > 0) {
                    datos = (Element) lista.item(0);
                    mUrlLink = datos.getTextContent();
                }

                // => Se añade a la lista
                submenus.add(new MenuObject(mCategoria,idSubMenu,tipoSeccion, mTitle, mURL,mUrlLink,null));
            }

        }
        return submenus;
    }

}
