/*
 * Posts a user's question as a URL-encoded form to a login controller endpoint and reports the
 * outcome through local broadcasts. It sends "com.lanrelor.telva.PREGUNTA_OK" or
 * "com.lanrelor.telva.PREGUNTA_ERROR". The body is read into a string by inputStreamToString and
 * parsed as XML. Only a PUNTUACION element whose text is "ok" counts as success. Every exception
 * path and any non-200 status send the error broadcast. A 200 response with no entity sends no
 * broadcast at all.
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

public class EnviarConsultaIntentService extends IntentService {

    private final LogManager logManager = new LogManager(EnviarConsultaIntentService.class.getName());

    public EnviarConsultaIntentService() {
        super("EnviarConsultaIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same 10-second limit is used for both connecting and waiting on socket reads; a
        // timeout ends in the IOException handler.
        final int TIMEOUT_MILLISEC = 10000;

        // A missing category extra becomes 0 and is still sent as "canal"; missing string extras
        // go into the form as null values.
        int categoria = intent.getIntExtra("mCategoria", 0);
        String user = intent.getStringExtra("user");
        String pass = intent.getStringExtra("pass");
        String titulo = intent.getStringExtra("titulo");
        String pregunta = intent.getStringExtra("pregunta");

        List<NameValuePair> datosPregunta = new ArrayList<NameValuePair>();
        // The field order here is the order the pairs are encoded in the request body.
        datosPregunta.add(new BasicNameValuePair("opcion","11"));
        datosPregunta.add(new BasicNameValuePair("canal",String.valueOf(categoria)));
        datosPregunta.add(new BasicNameValuePair("usuario",user));
        datosPregunta.add(new BasicNameValuePair("password",pass));
        datosPregunta.add(new BasicNameValuePair("titulopreg",titulo));
        datosPregunta.add(new BasicNameValuePair("pregunta",pregunta));

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
        HttpClient httpclient = new DefaultHttpClient(httpParams);


        HttpPost request = new HttpPost("https://www.revista.example/REVISTA/RegistroUnico/ControladorLoginUsuario");
        InputStream is = null;
        try {
            // Encoding the form can throw UnsupportedEncodingException, which is handled by its
            // own catch below.
            request.setEntity(new UrlEncodedFormEntity(datosPregunta));
            HttpResponse response = httpclient.execute(request);

            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200, including redirects, is reported as an error without
            // reading the body.
            if (status == HttpStatus.SC_OK) {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    is = responseEntity.getContent();
                    // The whole body is buffered before parsing so it can be re-encoded as UTF-8
                    // bytes for the DOM parser.
                    String respuesta = inputStreamToString(is).toString();
                    try {
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        Document doc = builder.parse(new ByteArrayInputStream(respuesta.getBytes("UTF-8")));
                        doc.getDocumentElement().normalize();

                        NodeList nodeList = doc.getElementsByTagName("PUNTUACION");
                        // When the element is absent the result is an empty string, which fails
                        // the check below and yields the error broadcast.
                        String valido = nodeList.getLength() > 0 ? nodeList.item(0).getTextContent() : "";
                        logManager.debug("Resultado de enviar la consulta: " + valido);
                        // Trimming and case-insensitive comparison make " OK\n" count as success;
                        // only the first PUNTUACION element is considered.
                        if (valido.trim().equalsIgnoreCase("ok")) {
                            logManager.info("Consulta enviada");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_OK"));
                        } else {
                            logManager.info("Error al enviar la consulta");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_ERROR"));
                        }
                    } catch (ParserConfigurationException e) {
                        logManager.error("ParseConfiguration: " + e.getMessage());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_ERROR"));
                    } catch (SAXException e) {
                        logManager.error("SAXException: " + e.getMessage());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_ERROR"));
                    }
                }
            } else {
                logManager.info("Error al recibir respuesta del servidor. C\u00f3digo de la respuesta: " + status);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_ERROR"));
            }
        } catch (IllegalStateException e1) {
            logManager.error("IllegalStateException: " + e1.getMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_ERROR"));
        } catch (UnsupportedEncodingException e) {
            logManager.error("UnsupportedEncodingException: " + e.getMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_ERROR"));
        } catch (ClientProtocolException e) {
            logManager.error("ClientProtocolException: " + e.getMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_ERROR"));
        } catch (IOException e) {
            logManager.error("IOException: " + e.getMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PREGUNTA_ERROR"));
        } finally {
            // is is set only once an entity was obtained, so earlier failures skip closing it.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    logManager.error("IOException: " + e.getMessage());
                    e.printStackTrace();
                }
        }
    }

    /*
		 *
		 * Convierte el inputStream recibido en la respuesta HTTP en un StringBuilder
		 */
    private StringBuilder inputStreamToString(InputStream is) throws IOException{
        String line = "";
        StringBuilder total = new StringBuilder();

        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        while ((line = rd.readLine()) != null) {
            total.append(line);
        }

        return total;
    }
}
