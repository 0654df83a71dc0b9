/*
 * Reports screen views, swipes, video starts and stops, logins and links through an analytics
 * measurement object held in one static field. startActivity must run first: it fetches the shared
 * instance, starts the session, and sets the report suite and server. Every track method uses the
 * field without a null check. The two screen methods fill the same props and eVars, each eVar a
 * copy of its prop, and build a colon-separated page name and a pipe-separated hierarchy. They
 * then send the data and clear the variables so that values do not carry over into the next call.
 */
package com.lanrelor.telva.utils;

import android.app.Activity;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackingHelper {
	
	private static final String TRACKING_SERVER = "metrics.example";
	private static final String TRACKING_RSID = "YOUR_REPORT_SUITE_ID";
	/**
	 * Event codes sent through trackEvents; the swipe code is what separates trackPantallaSwipe
	 * from trackPantalla.
	 */
	private static final String EVENT_VIDEO_PLAY = "event7"; 
	private static final String EVENT_VIDEO_STOP = "event8";
	private static final String EVENT_LOGIN = "event21";
	private static final String EVENT_SWIPE = "event79";
	
	private static final String NOMBRE_APP = "APP Telva";
	private static final String DISPOSITIVO = "Android";
	
	private static final String SEPARADOR = ":";
	
	/**
	 * The section has only an eVar, filled from the channel. Subsection, device and content type
	 * use different numbers for eVar and prop (2/1, 36/33 and 45/32), so the two lists below do
	 * not line up.
	 */
	private static final int COD_EVAR_SECCION_ACTIVA = 1;
	private static final int COD_EVAR_SUBSECCION_ACTIVA = 2;
	private static final int COD_EVAR_FECHA = 5;
	private static final int COD_EVAR_VIDEO_TITLE = 20;
	private static final int COD_EVAR_MULTIMEDIA = 30;
	private static final int COD_EVAR_NOMBRE_APP = 7;
	private static final int COD_EVAR_NOMBRE_PAGINA = 40; 
	private static final int COD_EVAR_NOTICIA_ACCEDIDA = 56;
	private static final int COD_EVAR_DISPOSITIVO = 36;
	private static final int COD_EVAR_TIPO_CONTENIDO = 45;
	
	private static final int COD_PROP_SUBSECCION_ACTIVA = 1;
	private static final int COD_PROP_FECHA = 5;
	private static final int COD_PROP_VIDEO_TITLE = 20;
	private static final int COD_PROP_MULTIMEDIA = 30;
	private static final int COD_PROP_TIPO_CONTENIDO = 32;
	private static final int COD_PROP_DISPOSITIVO = 33;
	private static final int COD_PROP_NOMBRE_APP = 7;
	private static final int COD_PROP_NOMBRE_PAGINA = 40; 
	private static final int COD_PROP_NOTICIA_ACCEDIDA = 56;
	
	/**
	 * Null until startActivity runs; all track methods read and write through it.
	 */
	private static ADMS_Measurement measurement;
	
	/**
	 * Reassigns the field from the shared instance on each call, then starts the session and
	 * reapplies the configuration, so any activity can be the first caller.
	 */
	public static void startActivity(Activity activity){
		measurement = ADMS_Measurement.sharedInstance(activity);
		measurement.startActivity(activity);
		configureAppMeasurement();
	}

	/**
	 * Does nothing if startActivity was never called.
	 */
	public static void stopActivity(){
		if(measurement != null)
			measurement.stopActivity();
	}
	
	private static void configureAppMeasurement(){
        measurement.configureMeasurement(TRACKING_RSID, TRACKING_SERVER);
        measurement.setDebugLogging(true);
    }
	
	/**
	 * A null subseccion, pageName, nombreNoticia or multimedia leaves that part out. canal and
	 * tipoContenido are always concatenated into the page name and hierarchy.
	 */
	public static void trackPantalla(String canal,
							   String subseccion,
							   long milis,
							   String tipoContenido,
							   String pageName,
							   String nombreNoticia,
							   String multimedia){
		
		Date fecha = new Date(milis);
		// The date is formatted in the device's default time zone, so the same milis can yield
		// different days on devices in different zones.
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String fechaFormateada = dateFormat.format(fecha);
		
		measurement.setChannel(canal);
        // Each value is set on the prop first and then read back into its eVar, so both always
        // carry the same text.
        measurement.setEvar(COD_EVAR_SECCION_ACTIVA, measurement.getChannel());
        measurement.setProp(COD_PROP_SUBSECCION_ACTIVA, subseccion);
        // The subsection prop and eVar are set even when subseccion is null; only the page name
        // and hierarchy skip it.
        measurement.setEvar(COD_EVAR_SUBSECCION_ACTIVA, measurement.getProp(COD_PROP_SUBSECCION_ACTIVA));
        
        measurement.setProp(COD_PROP_FECHA, fechaFormateada);
		measurement.setEvar(COD_EVAR_FECHA, measurement.getProp(COD_PROP_FECHA));
		
		measurement.setProp(COD_PROP_TIPO_CONTENIDO, tipoContenido);
		measurement.setEvar(COD_EVAR_TIPO_CONTENIDO, measurement.getProp(COD_PROP_TIPO_CONTENIDO));
		
		measurement.setProp(COD_PROP_DISPOSITIVO, DISPOSITIVO);
		measurement.setEvar(COD_EVAR_DISPOSITIVO, measurement.getProp(COD_PROP_DISPOSITIVO));
		
		measurement.setProp(COD_PROP_NOMBRE_APP, NOMBRE_APP);
		measurement.setEvar(COD_EVAR_NOMBRE_APP, measurement.getProp(COD_PROP_NOMBRE_APP));

		if(multimedia != null){
			measurement.setProp(COD_PROP_MULTIMEDIA, multimedia);
			measurement.setEvar(COD_EVAR_MULTIMEDIA, measurement.getProp(COD_PROP_MULTIMEDIA));
		}
		
		// Example: canal "Moda", subseccion "Novias", pageName null, tipoContenido "Foto" and
		// nombreNoticia "N1" give the page name "APP Telva:Moda:Novias:N1" and the hierarchy "APP
		// Telva|Android|Foto|Moda|Novias|N1". pageName goes into the page name only, never into
		// the hierarchy.
		String nombrePagina = NOMBRE_APP + SEPARADOR + canal;
		String hierarchy = measurement.getProp(COD_PROP_NOMBRE_APP) + "|" +  measurement.getProp(COD_PROP_DISPOSITIVO) + "|" +
						   measurement.getProp(COD_PROP_TIPO_CONTENIDO) + "|" +  measurement.getChannel();
		
		if(subseccion != null){
			nombrePagina += SEPARADOR + subseccion;
			hierarchy += "|" + measurement.getProp(COD_PROP_SUBSECCION_ACTIVA);
		}
		
		if(pageName != null){
			nombrePagina += SEPARADOR + pageName;
		}
		
		if(nombreNoticia != null){
			measurement.setProp(COD_PROP_NOTICIA_ACCEDIDA, nombreNoticia);
			measurement.setEvar(COD_EVAR_NOTICIA_ACCEDIDA, measurement.getProp(COD_PROP_NOTICIA_ACCEDIDA));
			nombrePagina += SEPARADOR + nombreNoticia; 
			hierarchy += "|" + measurement.getProp(COD_PROP_NOTICIA_ACCEDIDA);
		}
		
		measurement.setProp(COD_PROP_NOMBRE_PAGINA, nombrePagina);
		measurement.setEvar(COD_EVAR_NOMBRE_PAGINA, measurement.getProp(COD_PROP_NOMBRE_PAGINA));		
		
		measurement.setHier(1, hierarchy);
		// The finished page name is also passed as the app state before track sends the view.
		measurement.setAppState(measurement.getProp(COD_PROP_NOMBRE_PAGINA));
		measurement.track();
		// Clearing after sending keeps this call's values out of the next one, which matters
		// because the optional parts are set only when they are non-null.
		measurement.clearVars();
	}
	
	/**
	 * Identical to trackPantalla up to the send, where it reports the swipe event through
	 * trackEvents instead of a page view through track.
	 */
	public static void trackPantallaSwipe(String canal,
										  String subseccion,
										  long milis,
										  String tipoContenido,
										  String pageName,
										  String nombreNoticia,
										  String multimedia){
		
		Date fecha = new Date(milis);
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		String fechaFormateada = dateFormat.format(fecha);
		
		measurement.setChannel(canal);
        measurement.setEvar(COD_EVAR_SECCION_ACTIVA, measurement.getChannel());
        measurement.setProp(COD_PROP_SUBSECCION_ACTIVA, subseccion);
        measurement.setEvar(COD_EVAR_SUBSECCION_ACTIVA, measurement.getProp(COD_PROP_SUBSECCION_ACTIVA));
        
        measurement.setProp(COD_PROP_FECHA, fechaFormateada);
		measurement.setEvar(COD_EVAR_FECHA, measurement.getProp(COD_PROP_FECHA));
		
		measurement.setProp(COD_PROP_TIPO_CONTENIDO, tipoContenido);
		measurement.setEvar(COD_EVAR_TIPO_CONTENIDO, measurement.getProp(COD_PROP_TIPO_CONTENIDO));
		
		measurement.setProp(COD_PROP_DISPOSITIVO, DISPOSITIVO);
		measurement.setEvar(COD_EVAR_DISPOSITIVO, measurement.getProp(COD_PROP_DISPOSITIVO));
		
		measurement.setProp(COD_PROP_NOMBRE_APP, NOMBRE_APP);
		measurement.setEvar(COD_EVAR_NOMBRE_APP, measurement.getProp(COD_PROP_NOMBRE_APP));

		if(multimedia != null){
			measurement.setProp(COD_PROP_MULTIMEDIA, multimedia);
			measurement.setEvar(COD_EVAR_MULTIMEDIA, measurement.getProp(COD_PROP_MULTIMEDIA));
		}
		
		String nombrePagina = NOMBRE_APP + SEPARADOR + canal;
		String hierarchy = measurement.getProp(COD_PROP_NOMBRE_APP) + "|" +  measurement.getProp(COD_PROP_DISPOSITIVO) + "|" +
						   measurement.getProp(COD_PROP_TIPO_CONTENIDO) + "|" +  measurement.getChannel();
		
		if(subseccion != null){
			nombrePagina += SEPARADOR + subseccion;
			hierarchy += "|" + measurement.getProp(COD_PROP_SUBSECCION_ACTIVA);
		}
		
		if(pageName != null){
			nombrePagina += SEPARADOR + pageName;
		}
		
		if(nombreNoticia != null){
			measurement.setProp(COD_PROP_NOTICIA_ACCEDIDA, nombreNoticia);
			measurement.setEvar(COD_EVAR_NOTICIA_ACCEDIDA, measurement.getProp(COD_PROP_NOTICIA_ACCEDIDA));
			nombrePagina += SEPARADOR + nombreNoticia; 
			hierarchy += "|" + measurement.getProp(COD_PROP_NOTICIA_ACCEDIDA);
		}
		
		measurement.setProp(COD_PROP_NOMBRE_PAGINA, nombrePagina);
		measurement.setEvar(COD_EVAR_NOMBRE_PAGINA, measurement.getProp(COD_PROP_NOMBRE_PAGINA));		
		
		measurement.setHier(1, hierarchy);
		measurement.setAppState(measurement.getProp(COD_PROP_NOMBRE_PAGINA));
		measurement.trackEvents(EVENT_SWIPE);
		measurement.clearVars();
	}
	
	/**
	 * Sets the title into prop and eVar 20, sends the play event and clears the variables;
	 * trackFinVideo does the same with the stop event.
	 */
	public static void trackInicioVideo(String titulo){
		measurement.setProp(COD_PROP_VIDEO_TITLE, titulo);
		measurement.setEvar(COD_EVAR_VIDEO_TITLE, measurement.getProp(COD_PROP_VIDEO_TITLE));		
		measurement.trackEvents(EVENT_VIDEO_PLAY);
		measurement.clearVars();
	}
		
	public static void trackFinVideo(String titulo){
		measurement.setProp(COD_PROP_VIDEO_TITLE, titulo);
		measurement.setEvar(COD_EVAR_VIDEO_TITLE, measurement.getProp(COD_PROP_VIDEO_TITLE));
		measurement.trackEvents(EVENT_VIDEO_STOP);
		measurement.clearVars();
	}
	
	/**
	 * @param linkType LINK_TYPE.LINK_TYPE_EXIT o LINK_TYPE.LINK_TYPE_CUSTOM
	 */
	public static void tracklink(String linkURL, String linkType, String linkName){
		measurement.trackLink(linkURL, linkType, linkName, null, null);
	}
	
	/**
	 * Sends the login event with whatever variables are currently set, and unlike the other
	 * senders it does not clear them afterwards.
	 */
	public static void trackLogin(){
		measurement.trackEvents(EVENT_LOGIN);
	}
	
	/**
	 * Content-type labels for tipoContenido, whose value goes to prop 32, eVar 45 and the third
	 * level of the hierarchy.
	 */
	public final class TIPO_CONTENIDO{
		public static final String DETALLE_MULTIMEDIA = "Multimedia detalle";
		public static final String VIDEO = "Vídeo"; 
		public static final String IMAGENES = "Foto";
		public static final String ARTICULO_BLOG = "Artículo blog";
		public static final String PORTADA = "Portada";
		public static final String NOTICIA = "Noticia normal";
		public static final String CONCURSO = "Concurso";		
	}
	
	/**
	 * Labels for pageName, which is appended to the page name only.
	 */
	public final class PAGE_NAME{
		public static final String HOME = "home";
		public static final String DETALLE_MENU = "detalle menu";
		public static final String DETALLE_SUBMENU = "detalle submenu";
	}
	
	/**
	 * Codes accepted as tracklink's linkType: "e" for exit links and "o" for custom ones.
	 */
	public final class LINK_TYPE{
		public static final String LINK_TYPE_EXIT = "e";
		public static final String LINK_TYPE_CUSTOM = "o";
	}
}
