/*
 * Receives a set of media channels in the intent, parses each channel's XML into galleries and
 * stores in the database only those not yet there. For each newly stored photo gallery it replaces
 * that gallery's photos. It then calls trimTo50Galleries for the channel, reloads the channel's
 * galleries from the database and broadcasts them with the channel's position. One broadcast is
 * sent per channel, in the order of the intent.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.modelo.multimedia.Foto;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.modelo.multimedia.GaleriaFotos;
import com.lanrelor.telva.parser.multimedia.LeerFotos;
import com.lanrelor.telva.parser.multimedia.LeerGalerias;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ParseGalleriesIntentService extends IntentService {
	
	private final LogManager logManager;

	public ParseGalleriesIntentService() {
		super(ParseGalleriesIntentService.class.getName());
		this.logManager = new LogManager(ParseGalleriesIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		logManager.info("Comenzamos a parsear los canales multimedia");
		// Shared database helper for the whole app, fetched once and used for every channel.
		GestorDB gestorDB = GestorDB.getInstance(getApplicationContext());
		
		// The sender passes the count plus extras "canal0" through "canal{n-1}"; with 3, keys
		// canal0, canal1 and canal2 are read.
		int totalCanales = intent.getIntExtra("total_canales", 0);
		List<Canal> listaCanalesMultimedia = new ArrayList<Canal>();
        for (int i = 0; i < totalCanales; i++) {
        	listaCanalesMultimedia.add(intent.getParcelableExtra("canal" + i));
        }
		
		// Leemos los XML de las galerías
		for (Canal canal : listaCanalesMultimedia) {
			logManager.info("Sacamos contenido de galería " + canal.getNombre() + " de internet");
			String xml = canal.getXml();
			// The channel name is passed so the parsed galleries can be grouped by channel.
			List<Galeria> listaGalerias = LeerGalerias.parseGalerias(xml, canal.getNombre());

			// Buscamos las galerías que son nuevas
			List<Galeria> listaGaleriasAInsertar = new ArrayList<Galeria>();
			for (Galeria galeria : listaGalerias) {
				// A gallery is new when no row matches both its unique id and its category, so the
				// same id in another category is still inserted.
				if (gestorDB.getGaleria(galeria.getIdUnico(), galeria.getCategoria()) == null) {
					listaGaleriasAInsertar.add(galeria);
				}
			}
			gestorDB.insertGalerias(listaGaleriasAInsertar);

			// Parseamos y guardamos en BBDD las fotos de las galerías nuevas
			for (Galeria galeria : listaGaleriasAInsertar) {
				if (galeria instanceof GaleriaFotos) {
					// Old photos keyed by this gallery's XML are removed first, so parsing the
					// same gallery again does not double its photos.
					gestorDB.deleteFotos(((GaleriaFotos) galeria).getXml());
					List<Foto> listaFotos = LeerFotos.parseFotos(((GaleriaFotos) galeria).getXml());
					gestorDB.insertFotos(listaFotos);
				}
			}

			// Eliminamos las galerías antiguas
			gestorDB.trimTo50Galleries(canal.getNombre());
			// The list is reloaded after trimming, so the broadcast carries what the database now
			// holds, old galleries included, and not only the new ones.
			listaGalerias = gestorDB.getGalerias(canal.getNombre());

			// Notificamos que las galerías han sido insertadas correctamente en la BBDD
			Intent i = new Intent("com.lanrelor.telva.GALERIA_ACTUALIZADA");
			// The position comes from indexOf, i.e. the first channel in the list equal to this
			// one.
			i.putExtra("index", listaCanalesMultimedia.indexOf(canal));
			i.putExtra("total_galerias", listaGalerias.size());
			for (int j = 0; j < listaGalerias.size(); j++) {
				// Each gallery goes in as "galeria0", "galeria1" and so on, matching
				// "total_galerias"; the cast needs every Galeria to be Parcelable at runtime.
				i.putExtra("galeria" + j, (Parcelable) listaGalerias.get(j));
			}
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(i);
		}
	}
	
	@Override
	public void onDestroy() {
		// The log manager is told first, then the normal service teardown runs.
		logManager.onServiceDestroyed();
		super.onDestroy();
	}

}
