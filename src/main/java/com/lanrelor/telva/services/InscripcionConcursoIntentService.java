/*
 * Registers the user in a contest: it reads the contest code and credentials from the intent,
 * POSTs them as a form, parses the XML reply and tells the app the outcome through local
 * broadcasts. Everything runs on the IntentService worker thread, one intent at a time, so the
 * blocking network call is allowed here. A RESPUESTA text of "ok" sends INSCRIPCION_OK. A
 * different reply, a non-200 status or any caught exception sends INSCRIPCION_ERROR, and the log
 * is the only record of which case occurred.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.utils.logmanager.LogManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InscripcionConcursoIntentService extends IntentService {

	/**
	 * Tag read only on a failed registration, to log the server's reason.
	 */
	private static final String RESPUESTA_INFO = "RESPUESTAINFO";
	/**
	 * Tag whose text decides success; only the first element with this name is read.
	 */
	private static final String RESPUESTA = "RESPUESTA";
	/**
	 * Compared after trimming and ignoring case, so " OK " also counts as success.
	 */
	private static final String OK = "ok";

	private final LogManager logManager;

	/**
	 * The name given to the IntentService names its worker thread.
	 */
	public InscripcionConcursoIntentService() {
		super(InscripcionConcursoIntentService.class.getName());
		this.logManager = new LogManager(InscripcionConcursoIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Defaults to 0 when the extra is absent and is sent as the "servicio" form field.
		int codigo = intent.getIntExtra("cod_concurso", 0);
		// Both credentials are null when absent and are put into the form as they are.
		String user = intent.getStringExtra("user");
		String pass = intent.getStringExtra("pass");

		// Datos para el POST
		List<NameValuePair> datosPregunta = new ArrayList<NameValuePair>();
		datosPregunta.add(new BasicNameValuePair("opcion", "4"));
		datosPregunta.add(new BasicNameValuePair("servicio", String.valueOf(codigo)));
		datosPregunta.add(new BasicNameValuePair("email", user));
		datosPregunta.add(new BasicNameValuePair("contrasena",pass));

		// Timeout para la conexion
		HttpParams httpParameters = new BasicHttpParams();
		// 10000 ms, i.e. 10 seconds to open the connection, and the same again as the longest wait
		// for data on the socket.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		// A new client is built on every intent; nothing is shared between requests.
		HttpClient httpClient = new DefaultHttpClient(httpParameters);

		// Peticion POST
		HttpPost request = new HttpPost("https://app2.revista.example/REVISTA/Concursos/Controlador");

		// Ejecutamos la peticion y leemos la respuesta
		InputStream instream = null;
		try
		{
			// Encoding the form can throw UnsupportedEncodingException, which the matching catch
			// below turns into an error broadcast.
			request.setEntity(new UrlEncodedFormEntity(datosPregunta));
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// Only 200 counts as an answer; any other status, such as 500, goes to the else branch
			// and broadcasts an error.
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				// With a 200 and no body, nothing is broadcast at all.
				if (entity != null) {
					instream = entity.getContent();

					// Transformamos la respuesta en string
					StringBuilder str = inputStreamToString(instream);
					String resultado = str.toString();

					// Parseamos el XML
					try {	    
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						try {
							// Makes the parser reject any document that has a DOCTYPE; if the
							// parser does not know the feature, parsing goes on without it.
							dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException ignored) {
							// El parser no admite la opcion; se sigue sin ella
						}
						DocumentBuilder db = dbf.newDocumentBuilder();
						// The string is turned back into UTF-8 bytes because the parser needs a
						// stream.
						Document doc = db.parse(new ByteArrayInputStream(resultado.getBytes("UTF-8")));
						// Normalizing merges adjacent text nodes, so getTextContent returns the
						// tag's whole text in one piece.
						doc.getDocumentElement().normalize();

						// Sacamos la etiqueta resultado de la inscripcion
						NodeList nodeList = doc.getElementsByTagName(RESPUESTA);
						// If the tag is missing, item(0) is null, and the NullPointerException
						// ends in the generic Exception catch, which sends INSCRIPCION_ERROR.
						String valido = nodeList.item(0).getTextContent();
						logManager.debug("Resultado de inscribirnos en el concurso: " + valido);
						if (valido.trim().equalsIgnoreCase(OK)) {
							logManager.info("Inscritos correctamente");
							LocalBroadcastManager.getInstance(getApplicationContext()).
							sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_OK"));
						} else {
							logManager.info("Error al inscribirnos en el concurso");
							// Si hay error lo mostramos
							NodeList nodeListInfo = doc.getElementsByTagName(RESPUESTA_INFO);
							// The reason is only logged; the error broadcast carries no extras.
							String fallo = nodeListInfo.item(0).getTextContent();
							logManager.warn("Motivo del error: " + fallo);
							LocalBroadcastManager.getInstance(getApplicationContext()).
							sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
						}
					} 
					catch (ParserConfigurationException e) {
						logManager.error("ParseConfiguration: " + e.getMessage());
						LocalBroadcastManager.getInstance(getApplicationContext()).
						sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
					} catch (SAXException e) {
						logManager.error("SAXException: " + e.getMessage());
						LocalBroadcastManager.getInstance(getApplicationContext()).
						sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
					}
				}
			} else {
				logManager.info("Error al recibir respuesta del servidor. Código de la respuesta: " + status);
				LocalBroadcastManager.getInstance(getApplicationContext()).
				sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
			}
		} catch (IllegalStateException e) {
			logManager.error("IllegalStateException: " + e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
		} catch (UnsupportedEncodingException e1) {
			logManager.error("UnsupportedEncodingException: " + e1.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
		} catch (ClientProtocolException e) {
			logManager.error("ClientProtocolException: " + e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
		} catch (IOException e) {
			logManager.error("IOException: " + e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
		} catch (Exception e) {
			// Catches runtime failures not listed above, such as a missing XML tag, so every such
			// failure still broadcasts an error.
			logManager.error("Exception: " + e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
		} finally {
			// instream is set only once a body has arrived; if closing it fails, an
			// INSCRIPCION_ERROR is broadcast, even after an earlier OK.
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					logManager.error("IOException: " + e.getMessage());
					LocalBroadcastManager.getInstance(getApplicationContext()).
					sendBroadcast(new Intent("com.lanrelor.telva.INSCRIPCION_ERROR"));
				}
			}
		}
	}

	/**
	 * Reads until end of stream and joins the lines with no separator, so "<a>\n<b>" becomes
	 * "<a><b>". It decodes with the platform default charset. Closing is left to the caller's
	 * finally block.
	 */
	private StringBuilder inputStreamToString(InputStream is) throws IOException {
		StringBuilder total = new StringBuilder();
		String line;

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		while ((line = rd.readLine()) != null) { 
			total.append(line); 
		}
		return total;
	}

}
