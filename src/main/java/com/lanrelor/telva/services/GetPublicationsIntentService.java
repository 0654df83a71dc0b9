/*
 * Parses an XML string passed in the "xml" extra into publications with LeerNoticias. It stores
 * them through GestorDB under the given category and a subcategory that is always 0. It then reads
 * back every stored publication for that pair and broadcasts them as a parcelable list under
 * "com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_OK". Any exception sends
 * "com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_ERROR" instead. Nothing is fetched here; the XML
 * must already be in the intent.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.parser.LeerNoticias;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class GetPublicationsIntentService extends IntentService {

    private final LogManager logManager = new LogManager(GetPublicationsIntentService.class.getName());

    public GetPublicationsIntentService() {
        super(GetPublicationsIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String xml = intent.getStringExtra("xml");
        int mCategoria = intent.getIntExtra("mCategoria", 0);
        // Writes and the later read both use subcategory 0, so they address the same stored set.
        int mSubcategoria = 0;
        try {
            List<Publication> listaPublicaciones = LeerNoticias.parse(xml);
            GestorDB.getInstance(getApplicationContext()).beginTransaction();
            try {
                GestorDB.getInstance(getApplicationContext()).insertPublications(listaPublicaciones, mCategoria, mSubcategoria);
            } finally {
                GestorDB.getInstance(getApplicationContext()).endTransaction();
            }
            // The broadcast list comes from the database rather than the parse, so it covers all
            // rows stored for this category, not only the new ones.
            listaPublicaciones = GestorDB.getInstance(getApplicationContext()).getAllPublications(mCategoria, mSubcategoria);
            Intent i = new Intent("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_OK");
            // putParcelableArrayListExtra requires an ArrayList, so the List is copied into one.
            ArrayList<Publication> publications = new ArrayList<Publication>(listaPublicaciones);
            i.putParcelableArrayListExtra(Publication.class.getName(), publications);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        } catch (SAXException e) {
            logManager.error("SAXException actualizando " + xml + ": " + e.getMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_ERROR"));
        } catch (UnsupportedEncodingException e) {
            logManager.error("UnsupportedEncodingException actualizando " + xml + ": " + e.getMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_ERROR"));
        } catch (IOException e) {
            logManager.error("IOException actualizando " + xml + ": " + e.getMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_ERROR"));
        } catch (Exception e) {
            logManager.error("Exception actualizando " + xml + ": " + e.getMessage());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.PUBLICACIONES_OBTENIDAS_ERROR"));
        }
    }

}
