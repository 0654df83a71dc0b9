/*
 * Refreshes the publications of one category and subcategory pair from an XML source named in the
 * start intent. LeerNoticias parses that source, and GestorDB then replaces the pair's stored
 * publications inside a transaction. The publications are then read back from the database and
 * broadcast locally. The success and error actions both carry the category and subcategory as a
 * suffix, so a listener hears only about the pair it registered for. Each request runs in turn on
 * the IntentService worker thread.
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

public class RefreshContentIntentService extends IntentService {

    private final LogManager logManager = new LogManager(RefreshContentIntentService.class.getName());

    public RefreshContentIntentService() {
		super(RefreshContentIntentService.class.getName());
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		// The xml extra is used only as parser input and in log messages; nothing here writes it
		// to the database.
		String xml = intent.getStringExtra("xml");
		// Missing ints default to 0, so a request without them works on pair 0/0 and broadcasts on
		// actions ending in "00".
		int mCategoria = intent.getIntExtra("mCategoria", 0);
		int mSubcategoria = intent.getIntExtra("mSubcategoria", 0);

		try {
			List<Publication> listaPublicaciones = LeerNoticias.parse (xml);
			// GestorDB.getInstance is called again for each step, and all these calls use the same
			// application context.
			GestorDB.getInstance(getApplicationContext()).beginTransaction();
			try {
				GestorDB.getInstance(getApplicationContext()).deletePublications(
						mCategoria, mSubcategoria);
				GestorDB.getInstance(getApplicationContext()).insertPublications(
						listaPublicaciones, mCategoria, mSubcategoria);
			} finally {
				GestorDB.getInstance(getApplicationContext()).endTransaction();
			}
			// The broadcast carries the rows read back from the database for this pair, not the
			// parsed list, so it shows whatever insertPublications actually stored.
			listaPublicaciones = GestorDB.getInstance(getApplicationContext())
					.getAllPublications(mCategoria, mSubcategoria);

			// The left operand is a String, so both ints are appended as text: category 2 and
			// subcategory 5 give the suffix "25".
			Intent i = new Intent("com.lanrelor.telva.ACTUALIZACION_PUBLICACIONES_FINALIZADA"
					+ mCategoria + mSubcategoria);
			ArrayList<Publication> publications = new ArrayList<>(listaPublicaciones);
			i.putParcelableArrayListExtra(Publication.class.getName(), publications);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
				
		} catch (SAXException e) {
            logManager.error("SAXException actualizando " + xml + ": "
				+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent ("com.lanrelor.telva.ERROR_ACTUALIZANDO_PUBLICACIONES" + mCategoria + mSubcategoria));
		} catch (UnsupportedEncodingException e) {
            logManager.error("UnsupportedEncodingException actualizando " + xml + ": "
				+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent ("com.lanrelor.telva.ERROR_ACTUALIZANDO_PUBLICACIONES" + mCategoria + mSubcategoria));
		} catch (IOException e) {
            logManager.error("IOException actualizando " + xml + ": "
				+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent ("com.lanrelor.telva.ERROR_ACTUALIZANDO_PUBLICACIONES" + mCategoria + mSubcategoria));
		} catch (Exception e) {
            logManager.error("Exception actualizando " + xml + ": "
				+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent ("com.lanrelor.telva.ERROR_ACTUALIZANDO_PUBLICACIONES" + mCategoria + mSubcategoria));
		}
	}
}
