package com.lanrelor.utils.logmanager;

import android.util.Log;

/**
 * Log de la aplicación: escribe en android.util.Log con la etiqueta que recibe (el nombre de la
 * clase que lo usa). No guarda estado, así que vale desde cualquier hilo y en campos estáticos.
 * Los mensajes pasan por String.valueOf, porque Log no admite null.
 */
public class LogManager {

	private final String tag;

	public LogManager(String tag) {
		this.tag = tag;
	}

	public void error(String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public void info(Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void verbose(String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public void debug(String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void warn(String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	/**
	 * Se usa para mensajes corrientes, así que va como aviso y no como Log.wtf.
	 */
	public void wtf(Object msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public void onCreate() {
		Log.d(tag, "onCreate");
	}

	public void onHandleIntent() {
		Log.d(tag, "onHandleIntent");
	}

	public void onServiceBound() {
		Log.d(tag, "onServiceBound");
	}

	public void onServiceUnbound() {
		Log.d(tag, "onServiceUnbound");
	}

	public void onServiceDestroyed() {
		Log.d(tag, "onServiceDestroyed");
	}

	public void onBroadcastReceived() {
		Log.d(tag, "onBroadcastReceived");
	}
}
