/*
 * Replaces the stored concursos with a freshly parsed list and reports the result to local
 * listeners. LeerConcursos supplies the list, GestorDB swaps the old rows for it between
 * beginTransaction and endTransaction, and a local broadcast then carries the same list. Any
 * exception is logged and answered instead with an error broadcast that has no extras. As an
 * IntentService, start requests are queued and handled one at a time on a single worker thread.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.Concurso;
import com.lanrelor.telva.parser.LeerConcursos;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Servicio que actualiza todos los concursos
 */
public class RefreshConcursosIntentService extends IntentService {

    private final LogManager logManager = new LogManager(RefreshConcursosIntentService.class.getName());

    public RefreshConcursosIntentService() {
		super(RefreshConcursosIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		GestorDB gestorDB = GestorDB.getInstance(getApplicationContext());
		try {
			// Parsing runs before the transaction opens, so a parse failure leaves the stored
			// concursos untouched and goes straight to an error broadcast.
			List<Concurso> listaConcursos = LeerConcursos.parse();
			gestorDB.beginTransaction();
			try {
				gestorDB.deleteConcursos();
				gestorDB.insertConcursos(listaConcursos);
			} finally {
				// Because this is in finally, the transaction is closed even when the delete or
				// the insert throws, and that exception still reaches the catch blocks below.
				gestorDB.endTransaction();
			}

			// putParcelableArrayListExtra needs an ArrayList, so the parser's List is copied into
			// one.
			ArrayList<Concurso> concursos = new ArrayList<>(
					listaConcursos);

			Intent i = new Intent("com.lanrelor.telva.ACTUALIZACION_CONCURSOS_FINALIZADA");
			i.putParcelableArrayListExtra(Concurso.class.getName(), concursos);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

		} catch (SAXException e) {
			logManager.error("SAXException updating consultorio: "
					+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONCURSOS"));
		} catch (IOException e) {
			logManager.error("IOException updating consultorio: "
					+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONCURSOS"));
		} catch (Exception e) {
			logManager.error("Error updating consultorio: "
					+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONCURSOS"));
		}

	}

}
