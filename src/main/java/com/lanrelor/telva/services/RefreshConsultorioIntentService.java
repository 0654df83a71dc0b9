/*
 * Refreshes the stored consultorio entries and tells local listeners whether this worked.
 * LeerConsultorios parses the consultas first, and GestorDB then deletes and reinserts them inside
 * one transaction. Success sends a local broadcast with the parsed list; any exception sends a
 * bare error broadcast instead. Requests are queued and handled one at a time by the IntentService
 * worker thread.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.Consulta;
import com.lanrelor.telva.parser.LeerConsultorios;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class RefreshConsultorioIntentService extends IntentService {

    private final LogManager logManager = new LogManager(RefreshConsultorioIntentService.class.getName());


    public RefreshConsultorioIntentService() {
		super(RefreshConsultorioIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        GestorDB gestorDB = GestorDB.getInstance(getApplicationContext());
		try {
			// The parse completes before any database call, so a parse error changes no stored
			// rows.
			List<Consulta> listaConsultas = LeerConsultorios.parse();
			gestorDB.beginTransaction();
			try {
				gestorDB.deleteConsultorio();
				// The delete runs first so rows from earlier refreshes are not kept beside the new
				// ones.
				gestorDB.insertConsultas(listaConsultas);
			} finally {
				gestorDB.endTransaction();
			}

			ArrayList<Consulta> consultas = new ArrayList<>(
					listaConsultas);

			Intent i = new Intent("com.lanrelor.telva.ACTUALIZACION_CONSULTORIO_FINALIZADA");
			// The list is stored under Consulta's fully qualified class name, so receivers must
			// read it with that same key.
			i.putParcelableArrayListExtra(Consulta.class.getName(), consultas);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
				
		} catch (SAXException e) {
            logManager.error("SAXException updating consultorio: "
					+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONSULTORIO"));
		} catch (IOException e) {
            logManager.error("IOException updating consultorio: "
				+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONSULTORIO"));
		} catch (Exception e) {
            // This catch-all also takes runtime exceptions, such as database errors, so they end
            // in the error action as well.
            logManager.error("Error updating consultorio: "
				+ e.getMessage());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONSULTORIO"));
		}

	}

}
