/*
 * Downloads a fixed cover image over HTTP into the app's directory as portada.jpg, running on the
 * IntentService worker thread. The server's reported content length is compared with the size of
 * the saved file, and the download is skipped when they match. Whether it downloads or skips, the
 * "portada_descargada" flag is set to true in the default shared preferences. On IOException it
 * only logs, and the flag is not written.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrelor.telva.utils.FileUtils;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DescargarImagenPortadaIntentService extends IntentService {

    private final LogManager logManager = new LogManager(DescargarImagenPortadaIntentService.class.getName());

    public DescargarImagenPortadaIntentService() {
        super(DescargarImagenPortadaIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FileUtils.createMyDirectory(getApplicationContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            URL url = new URL("http://estaticos.revista.example/estaticas/portada/img/portada.jpg");
            URLConnection connection = url.openConnection();
            connection.connect();

            // getContentLength returns -1 when the server sends no length; a saved file is never
            // shorter than 0, so in that case the image is always downloaded again.
            int fileLength = connection.getContentLength();
            File portadaGuardada = new File(FileUtils.getMyDirectory(getApplicationContext()),"portada.jpg");
            // A freshly created file has length 0, so a first run always differs from any positive
            // server length and downloads.
            if (!portadaGuardada.exists()) {
                portadaGuardada.createNewFile();
            }

            InputStream input;
            OutputStream output;
            long portadaSize = portadaGuardada.length();
            // The size is the only change check: server 52000 and saved 52000 skips, while server
            // 52000 and saved 0 overwrites, because FileOutputStream truncates the file.
            if (fileLength != portadaSize) {
                logManager.info("Descargamos portada nueva");
                // openStream makes a second request; the first connection served only to read the
                // length.
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(portadaGuardada);
            } else {
                prefs.edit().putBoolean("portada_descargada", true).commit();
                return;
            }

            try {
                copyFile(input, output);

                output.flush();
            } finally {
                output.close();
                input.close();
            }

            logManager.info("Portada descargada");
            prefs.edit().putBoolean("portada_descargada", true).commit();

        } catch (IOException e) {
            logManager.error("IOException descargando la portada: " + e.getMessage());
        }
    }

    /**
     * Copies in 1024-byte chunks and writes just the count read, so a last short chunk adds no
     * padding; it stops at end of stream (-1) and leaves both streams open for the caller to
     * close.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
