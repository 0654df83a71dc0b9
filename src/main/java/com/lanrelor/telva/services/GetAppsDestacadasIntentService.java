/*
 * Fetches the featured-apps document from the URL given in the "url" extra and parses it with
 * LeerAppsDestacadas. When the parse yields at least one app, it replaces the stored apps through
 * GestorApps. It then broadcasts the list under "com.lanrelor.telva.GET_APPS_OK". A non-200
 * status, an empty entity, an empty list or an IOException all send
 * "com.lanrelor.telva.GET_APPS_ERROR" through sendFailedBroadcast.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.database.GestorApps;
import com.lanrelor.telva.modelo.AppDestacada;
import com.lanrelor.telva.parser.LeerAppsDestacadas;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GetAppsDestacadasIntentService extends IntentService {

    private final LogManager logManager = new LogManager(GetAppsDestacadasIntentService.class.getName());

    public GetAppsDestacadasIntentService() {
        super(GetAppsDestacadasIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logManager.onHandleIntent();
        String urlApps = intent.getStringExtra("url");
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(urlApps);
        HttpResponse resp;

        try {
            resp = httpclient.execute(httpGet);
            int status = resp.getStatusLine().getStatusCode();
            logManager.info("STATUS: " + status);
            if (status == HttpStatus.SC_OK) {

                HttpEntity respEntity = resp.getEntity();
                if (respEntity != null) {
                    // The body is decoded as UTF-8 before parsing.
                    String resultado = EntityUtils.toString(respEntity, "UTF-8");
                    ArrayList<AppDestacada> appsDestacadas = LeerAppsDestacadas.parseApps(resultado);
                    // An empty result is treated as failure and leaves the previously stored apps
                    // untouched.
                    if (appsDestacadas.size() > 0) {
                        // Deleting before inserting makes the stored set exactly the newly parsed
                        // list, with no leftovers from earlier fetches.
                        GestorApps.getInstance(this).deleteApps();
                        GestorApps.getInstance(this).insertApps(appsDestacadas);
                        Intent appsIntent = new Intent("com.lanrelor.telva.GET_APPS_OK");
                        // An ArrayList matches the Serializable overload of putExtra, keyed by the
                        // class name that receivers must use to read it back.
                        appsIntent.putExtra(AppDestacada.class.getName(), appsDestacadas);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(appsIntent);

                    } else {
                        sendFailedBroadcast();
                    }
                } else {
                    sendFailedBroadcast();
                }
            } else {
                sendFailedBroadcast();
            }


        } catch (IOException e) {
            // Network and protocol failures from execute, and read errors from toString, all end
            // here and are reported the same way as a bad response.
            logManager.error("IOException" + e.getMessage());
            e.printStackTrace();
            sendFailedBroadcast();

        }
    }

    private void sendFailedBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanrelor.telva.GET_APPS_ERROR"));
    }

}
