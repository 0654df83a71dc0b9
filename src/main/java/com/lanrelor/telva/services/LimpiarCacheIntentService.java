/*
 * Deletes every entry in the app's cache folder whose last change is more than a week old, leaving
 * newer ones in place.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.format.DateUtils;

import com.lanrelor.telva.utils.FileUtils;

import java.io.File;

public class LimpiarCacheIntentService extends IntentService {

	public LimpiarCacheIntentService() {
		super(LimpiarCacheIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Recorremos la carpeta de cache
		File directory = new File(FileUtils.getMyDirectory(this.getApplicationContext()) + "/cache/");
		// Null when the folder is missing or cannot be listed, in which case nothing is done.
		File[] imagenesCacheadas = directory.listFiles();
		if (imagenesCacheadas != null) {
			for (File file : imagenesCacheadas) {
				long fechaModificacion = file.lastModified();
				// Si han pasado mas de 7 dias borramos las imagenes cacheadas
				if ((System.currentTimeMillis() - fechaModificacion) > DateUtils.WEEK_IN_MILLIS) {
					// The result is ignored; entries that cannot be deleted, such as non-empty
					// folders, just stay.
					file.delete();
				}
			}
		}
	}

}
