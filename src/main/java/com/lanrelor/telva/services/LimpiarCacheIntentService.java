package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;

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
		File[] imagenesCacheadas = directory.listFiles();
		if (imagenesCacheadas != null) {
			for (File file : imagenesCacheadas) {
				long fechaModificacion = file.lastModified();
				// Si han pasado mas de 7 dias borramos las imagenes cacheadas
				if ((System.currentTimeMillis() - fechaModificacion) > 604800000) { // 86400000 es el número de milisegundos de un día, 604800000 es el número de milisegundos de una semana
					file.delete();
				}
			}
		}
	}

}
