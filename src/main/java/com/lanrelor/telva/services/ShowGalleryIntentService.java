/*
 * Sends the stored galleries of each channel named in the intent to local listeners, one broadcast
 * per channel, followed by a closing broadcast. onHandleIntent rebuilds the channel list from
 * numbered extras, looks up each channel's galleries through GestorDB, and packs them into
 * numbered extras. Every action ends with the caller's hora value, so only a receiver registered
 * with that same value gets the replies. Besides the usual start path, binding the service also
 * runs onHandleIntent.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ShowGalleryIntentService extends IntentService {

    private final LogManager logManager = new LogManager(ShowGalleryIntentService.class.getName());


    public ShowGalleryIntentService() {
		super(ShowGalleryIntentService.class.getName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        logManager.onServiceBound();
        // When the service is bound, the bind intent is processed right here, before the binder
        // from super.onBind is returned.
        onHandleIntent(intent);
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logManager.onServiceUnbound();
        return super.onUnbind(intent);
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		List<Canal> listaCanalesMultimedia = new ArrayList<>();
        // If no hora is given, the current time is used, and a caller that does not know that
        // value cannot register for the replies.
        long hora = intent.getLongExtra("hora", System.currentTimeMillis());
		int total_canales = intent.getIntExtra("total_canales", 0);
		// Channels are read from extras "Canal0" up to "Canal" plus total_canales minus one; with
		// a count of 0 only the final broadcast is sent.
		for (int i = 0; i < total_canales; i++) {
			Canal canal = intent.getParcelableExtra(Canal.class.getSimpleName() + i);
			listaCanalesMultimedia.add(canal);
		}

		int indexCanal = 0;
		for (Canal canal : listaCanalesMultimedia) {
			
			List<Galeria> listaGalerias = GestorDB.getInstance(getApplicationContext()).getGalerias(canal.getNombre());
			Intent i = new Intent("com.lanrelor.telva.GALERIA_ENVIADA" + hora);
			int contador = 0;
			for (Galeria galeria : listaGalerias) {
				// The cast selects the Parcelable overload of putExtra; galleries go under
				// "galeria0", "galeria1", and so on, with their count placed in total_galerias.
				i.putExtra("galeria" + contador, (Parcelable) galeria);
				contador++;
			}
			i.putExtra("total_galerias", contador);
			// index is the channel's position in the incoming list, so the receiver can match each
			// reply to its channel.
			i.putExtra("index", indexCanal);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
			indexCanal++;
		}
		// This broadcast is sent after every channel's broadcast and tells receivers that no more
		// galleries are coming for this hora.
		Intent intent_final = new Intent("com.lanrelor.telva.GALERIAS_ENVIADAS" + hora);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent_final);
	}

}
