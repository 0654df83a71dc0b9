/*
 * Defines the process-wide Application and a bag of shared constants. These include feed and
 * service addresses, package-prefixed broadcast action strings, cache and refresh intervals, list
 * positions and limits, and text size bounds. onCreate hands the application context to the
 * analytics library once per process. Nearly everything is a compile-time constant. The exceptions
 * are listAdapter, a mutable static shared across the app, and NUMBER_OF_CORES, computed when the
 * class loads.
 */
package com.lanrelor.telva;

import android.app.Application;
import android.widget.BaseAdapter;

import com.comscore.analytics.comScore;

public class TelvaApplication extends Application {
    /**
     * These addresses are compile-time String constants, so they are copied into every class that
     * uses them; changing one requires recompiling those callers as well.
     */
    public final static String XML_HOME = "http://www.magazine.example/rss/c/portada_moviles.xml";
    public final static String XML_MENU = "http://static.magazine.example/mobile/app/menu_magazine_v2.xml";
    public final static String XML_BLOGS = "http://static.magazine.example/blogs/categorias/todo-magazine.xml";
    public final static String URL_LOGIN = "https://app.magazine.example/MAGAZINE/RegistroUnico/RegistroAplicacionMovil";
    public final static String URL_REGISTRO = "http://app.magazine.example/registro/registro.html";
    public final static String URL_PASSWORD_OLVIDADA = "http://app.magazine.example/registro/olvido_clave.html";
    public final static String URL_IMAGEN_PORTADA = "http://static.magazine.example/estaticas/portada/img/portada.jpg";

    /**
     * Address of the multimedia channel list feed.
     */
    public final static String XML_CANALES_MULTIMEDIA = "http://www.magazine.example/consolamultimedia/canales.xml";

    public final static String XML_CONCURSOS = "http://www.magazine.example/rss/concurso.xml";

    public final static String XML_CONSULTORIOS = "http://www.magazine.example/rss/consultorios.xml";

    /**
     * Se usa para comprobar cada cuanto se pueden refrescar los datos en el proceso de descarga de
     * datos. Actualmente se establece en 1 hora.
     */
    public final static long REFRESH_TIME = 1000 * 60 * 60;

    /**
     * Cache lifetime in milliseconds, computed in int arithmetic: 1000*60*60*24*7 = 604,800,000,
     * about 3.5 times below Integer.MAX_VALUE. A 30-day value (2,592,000,000) would overflow, so
     * longer spans need long arithmetic.
     */
    public final static int MAX_CACHE_TIME = 1000 * 60 * 60 * 24 * 7;

    /**
     * Actividad a la que se envía el broadcast.
     */
    public final static String MOSTRAR_MENU = "com.lanrelor.telva.MOSTRAR_MENU";

    /**
     * Broadcast para comprobar que los datos del XMl de publicaciones se han descargado
     * correctamente.
     */
    public final static String PUBLICACIONES_OBTENIDAS_OK = "com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_OK";
    /**
     * Actividad a la que se envía el broadcast.
     */
    public final static String VOLVER_HOME = "com.lanrelor.telva.VOLVER_HOME";
    /**
     * Broadcast para comprobar que no se ha descargado el XMl de publicaciones.
     */
    public final static String PUBLICACIONES_OBTENIDAS_ERROR = "com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_ERROR";
    /**
     * Broadcast para comprobar que el acceso del usuario es correcto.
     */
    public final static String LOGIN_VALIDO = "com.lanrelor.telva.LOGIN_VALIDO";
    /**
     * Broadcast para comprobar que el acceso del usuario es incorrecto.
     */
    public final static String LOGIN_INVALIDO = "com.lanrelor.telva.LOGIN_INVALIDO";
    /**
     * Broadcast para comprobar si ha habido un error en el servidor en el acceso del usuario.
     */
    public final static String LOGIN_ERROR = "com.lanrelor.telva.LOGIN_ERROR";
    /**
     * Broadcast para comprobar si el registro del usuario ha sido correcto.
     */
    public final static String INSCRIPCION_OK = "com.lanrelor.telva.INSCRIPCION_OK";
    /**
     * Broadcast para comprobar si se ha producido algún error en el registro del usuario.
     */
    public final static String INSCRIPCION_ERROR = "com.lanrelor.telva.INSCRIPCION_ERROR";
    /**
     * Broadcast para comprobar si se ha conseguido enviar una pregunta al servidor.
     */
    public final static String PREGUNTA_OK = "com.lanrelor.telva.PREGUNTA_OK";
    /**
     * Broadcast para comprobar que se ha mandado una pregunta.
     */
    public final static String PREGUNTA_ENVIADA = "com.lanrelor.telva.PREGUNTA_ENVIADA";
    /**
     * Broadcast para comprobar si se ha producido error en el registro del usuario.
     */
    public final static String PREGUNTA_ERROR = "com.lanrelor.telva.PREGUNTA_ERROR";
    /**
     * Broadcast para comprobar que se ha desencadenado el login para ver las respuestas.
     */
    public final static String LOGIN_CONSULTORIO = "com.lanrelor.telva.LOGIN_CONSULTORIO";
    /**
     * Broadcast para comprobar que se ha desencadenado el login para participar en el concurso.
     */
    public final static String LOGIN_CONCURSOS = "com.lanrelor.telva.LOGIN_CONCURSOS";
    /**
     * Broadcast para comprobar que se ha desencadenado el login para participar en el concurso.
     */
    public final static String PARTICIPAR_CONCURSO = "com.lanrelor.telva.PARTICIPAR_CONCURSO";

    /**
     * Broadcast para comprobar que se ha terminado de actualizar el ListView de las publicaciones.
     */
    public final static String ACTUALIZACION_PUBLICACIONES_FINALIZADA = "com.lanrelor.telva.ACTUALIZACION_PUBLICACIONES_FINALIZADA";

    /**
     * Broadcast para comprobar que se ha producido un error en la actualización del ListView de las
     * publicaciones.
     */
    public final static String ERROR_ACTUALIZANDO_PUBLICACIONES = "com.lanrelor.telva.ERROR_ACTUALIZANDO_PUBLICACIONES";

    /**
     * Broadcast para comprobar que se ha terminado de actualizar el ListView de los blogs.
     */
    public final static String ACTUALIZACION_BLOGS_FINALIZADA = "com.lanrelor.telva.ACTUALIZACION_BLOGS_FINALIZADA";

    /**
     * Broadcast para comprobar que se ha producido un error en la actualización del ListView de los
     * blogs.
     */
    public final static String ERROR_ACTUALIZANDO_BLOGS = "com.lanrelor.telva.ERROR_ACTUALIZANDO_BLOGS";

    /**
     * Broadcast para comprobar que se ha terminado de actualizar el ListView del subblog.
     */
    public final static String ACTUALIZACION_SUBBLOG_FINALIZADA = "com.lanrelor.telva.ACTUALIZACION_SUBBLOG_FINALIZADA";

    /**
     * Broadcast para comprobar que se ha producido un error en la actualización del ListView del
     * subblog.
     */
    public final static String ERROR_ACTUALIZANDO_SUBBLOG = "com.lanrelor.telva.ERROR_ACTUALIZANDO_SUBBLOG";

    /**
     * Broacast para comprobar que se ha terminado de actualizar el ListView de los concursos.
     */
    public final static String ACTUALIZACION_CONCURSOS_FINALIZADA = "com.lanrelor.telva.ACTUALIZACION_CONCURSOS_FINALIZADA";

    /**
     * Broadcast para comprobar q se ha producido un error en la actualización del ListView de los
     * concursos.
     */
    public final static String ERROR_ACTUALIZANDO_CONCURSOS = "com.lanrelor.telva.ERROR_ACTUALIZANDO_CONCURSOS";

    /**
     * Broadcast para comprobar que se ha terminado de actualizar el ListView del consultorio.
     */
    public final static String ACTUALIZACION_CONSULTORIO_FINALIZADA = "com.lanrelor.telva.ACTUALIZACION_CONSULTORIO_FINALIZADA";
    /**
     * Broadcast para comprobar q se ha producido un error en la actualización del ListView del
     * consultorio.
     */
    public final static String ERROR_ACTUALIZANDO_CONSULTORIO = "com.lanrelor.telva.ERROR_ACTUALIZANDO_CONSULTORIO";

    /**
     * Like the documented actions above, these are prefixed with the package name. An intent
     * filter matches the exact string, so every action constant must keep a distinct value or two
     * events become indistinguishable.
     */
    public final static String GALERIA_ACTUALIZADA = "com.lanrelor.telva.GALERIA_ACTUALIZADA";

    /**
     * Action marking that a single photo gallery has been sent.
     */
    public static final String GALERIA_ENVIADA = "com.lanrelor.telva.GALERIA_ENVIADA";

    /**
     * Action marking that a batch of galleries has been sent; MAX_GALLERIES below limits how many
     * are sent.
     */
    public static final String GALERIAS_ENVIADAS = "com.lanrelor.telva.GALERIAS_ENVIADAS";

    /**
     * Success and failure actions come as a pair, so a listener for one outcome should also
     * register the other.
     */
    public final static String GET_APPS_OK = "com.lanrelor.telva.GET_APPS_OK";
    public final static String GET_APPS_ERROR = "com.lanrelor.telva.GET_APPS_ERROR";


    /**
     * Número máximo de galerías de fotos a mandar.
     */
    public final static int MAX_GALLERIES = 50;

    /**
     * Posición en la que se colocará el banner en el ListView.
     */
    public final static int BANNER_POSITION = 2;
    /**
     * Posición del primer anuncio en el ListView.
     */
    public final static int FIRST_AD_POSITION = 5;
    /**
     * Posición del segundo anuncio en el ListView.
     */
    public final static int SECOND_AD_POSITION = 11;

    /**
     * Número máximo de elementos en el ListView.
     */
    public final static int MAX_ITEMS = 25;
    /**
     * Número máximo de votos de la encuesta.
     */
    public final static int MAX_POINTS = 5;

    /**
     * Lower and upper bounds of a text size range, with 12 to 36 allowing up to three times the
     * smallest size; MIN_TEXTSIZE must stay below MAX_TEXTSIZE.
     */
    public final static float MIN_TEXTSIZE = 12;

    public final static float MAX_TEXTSIZE = 36;

    /**
     * A single static slot shared by the whole process; the adapter it holds, and everything that
     * adapter references, stays reachable until the field is reassigned or cleared.
     */
    public static BaseAdapter listAdapter;

    /**
     * Evaluated once when the class loads, and equals the processor count plus one; for example, 4
     * processors give 5.
     */
    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()+1;

    /**
     * Base endpoint for contest requests, sent over HTTPS.
     */
    public final static String URL_CONCURSOS_BASE= "https://app2.magazine.example/MAGAZINE/Concursos/Controlador";

    /**
     * Base endpoint for the advice-column login controller.
     */
    public final static String URL_CONSULTORIO_BASE = "https://www.magazine.example/MAGAZINE/RegistroUnico/ControladorLoginUsuario";

    /**
     * These links end in an open query parameter, so callers append an item identifier directly;
     * nothing here encodes it, so the appended value must already be URL-safe.
     */
    public final static String LINK_NUMERO_COMENTARIOS_NOTICIA = "http://www.magazine.example/movil/numero_comentarios.html?noticia=";

    public final static String LINK_NUMERO_COMENTARIOS_BLOG = "http://www.magazine.example/movil/numero_comentarios_blogs.html?noticia=";

    public final static String LINK_VER_COMENTARIOS_NOTICIA = "http://www.magazine.example/movil/comentarios.html?noticia=";

    public final static String LINK_VER_COMENTARIOS_BLOG = "http://www.magazine.example/movil/comentarios_blogs.html?noticia=";

    @Override
    public void onCreate() {
        super.onCreate();
        comScore.setAppContext(this.getApplicationContext());

    }
}
