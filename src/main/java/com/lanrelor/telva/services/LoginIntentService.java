/*
 * Checks a user's email and password against the server: it POSTs them as a form, reads the XML
 * reply and broadcasts one of three local actions. LOGIN_VALIDO and LOGIN_INVALIDO mean the server
 * answered and the "valido" tag was read. LOGIN_ERROR covers a non-200 status, a parse failure and
 * every network or encoding exception caught here. The work runs on the IntentService worker
 * thread, so the blocking call does not hold up the UI.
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

public class LoginIntentService extends IntentService {
	
	private final LogManager logManager;
	
	public LoginIntentService() {
		// Unlike the other services, the thread name is a fixed literal rather than the class
		// name.
		super("LoginIntentService");
		this.logManager = new LogManager(LoginIntentService.class.getName());
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The credentials come from the intent extras and are null if absent.
		String user = intent.getStringExtra("user");
		String pass = intent.getStringExtra("pass");
		// Datos para el POST
		List<NameValuePair> datosLogin = new ArrayList<NameValuePair>();
		// Fixed form value, sent with every login; only email and password vary between calls.
		datosLogin.add(new BasicNameValuePair("servicio", "1366"));
		datosLogin.add(new BasicNameValuePair("email", user));
		datosLogin.add(new BasicNameValuePair("contrasena", pass));
		// Timeout para la conexion
		HttpParams httpParameters = new BasicHttpParams();
		// Same 10-second limits as the contest registration: one for connecting, one for each wait
		// on the socket.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		// Peticion POST
		HttpPost request = new HttpPost("https://app.revista.example/REVISTA/RegistroUnico/RegistroAplicacionMovil");

		// Ejecutamos la peticion y leemos la respuesta
		InputStream instream = null;
		try 
		{
			// Insertamos los parametros
			request.setEntity(new UrlEncodedFormEntity(datosLogin));

			// Ejecutamos la petición
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			// A reply other than 200 is not parsed and gives LOGIN_ERROR, not LOGIN_INVALIDO.
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				// A 200 with no body sends no broadcast.
				if (entity != null) {
					instream = entity.getContent();
 
					// Transformamos la respuesta en string
					StringBuilder str = inputStreamToString(instream);
					String resultado = str.toString();

					// Parseamos el XML
					try {	    
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						try {
							// Any DOCTYPE in the reply makes parsing fail with a SAXException,
							// which gives LOGIN_ERROR; a parser without the feature parses as
							// before.
							dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException ignored) {
							// El parser no admite la opcion; se sigue sin ella
						}
						DocumentBuilder db = dbf.newDocumentBuilder();
						// The joined reply text is encoded as UTF-8 and parsed from memory.
						Document doc = db.parse(new ByteArrayInputStream(resultado.getBytes("UTF-8")));
						doc.getDocumentElement().normalize();

						// Sacamos la etiqueta resultado del login
						NodeList nodeList = doc.getElementsByTagName("valido");
						// Only the first "valido" element is read, and its text must be a plain
						// integer.
						int valido = Integer.parseInt(nodeList.item(0).getTextContent());
						
						// For example, "1" gives LOGIN_VALIDO, while "0" or any other number gives
						// LOGIN_INVALIDO.
						if (valido == 1) {
							// Notificamos que hemos iniciado sesion
							LocalBroadcastManager.getInstance(getApplicationContext()).
							sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_VALIDO"));
						} else {
							// Notificamos que el login es invalido
							LocalBroadcastManager.getInstance(getApplicationContext()).
							sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_INVALIDO"));
						}
					} 
					catch (ParserConfigurationException e) {
						logManager.error("ParseConfiguration: " + e.getMessage());
						LocalBroadcastManager.getInstance(getApplicationContext()).
						sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_ERROR"));
					} 
					catch (SAXException e) {
						logManager.error("SAXException: " + e.getMessage());
						LocalBroadcastManager.getInstance(getApplicationContext()).
						sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_ERROR"));
					}
				}
			} else {
				// Notificamos el error del servidor
				LocalBroadcastManager.getInstance(getApplicationContext()).
				sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_ERROR"));
			}
		} catch (IllegalStateException e) {
			// Each of these catches logs and then sends LOGIN_ERROR, so receivers cannot tell a
			// network fault from a parse fault.
			logManager.error("IllegalStateException: " + e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_ERROR"));
		} catch (UnsupportedEncodingException e1) {
			logManager.error("UnsupportedEncodingException: " + e1.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_ERROR"));
		} catch (ClientProtocolException e) {
			logManager.error("ClientProtocolException: " + e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_ERROR"));
		} catch (IOException e) {
			logManager.error("IOException: " + e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.LOGIN_ERROR"));
		} finally {
			// A failed close is only logged here; no further broadcast is sent.
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					logManager.error("IOException: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Joins all lines of the reply with no separator between them, reading until the stream ends.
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
