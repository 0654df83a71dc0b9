package com.lanrelor.telva.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import com.lanrelor.telva.services.ParseGalleriesIntentService;

/**
 * Medidas de pantalla y estado de los servicios de la aplicación.
 */
public class TelvaUtils {

	/**
	 * Convierte dp a píxeles con la densidad de la pantalla.
	 */
	public static float convertDpToPixels(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Ancho de la pantalla en píxeles.
	 */
	public static float getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Alto de la pantalla en píxeles.
	 */
	public static float getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * true mientras ParseGalleriesIntentService está en marcha.
	 */
	public static boolean isParseGalleriesIntentServiceRunning(Context context) {
		return isServiceRunning(context, ParseGalleriesIntentService.class);
	}

	/**
	 * true mientras el servicio de la aplicación de esa clase está en marcha.
	 */
	public static boolean isServiceRunning(Context context, Class<?> servicio) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (servicio.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
