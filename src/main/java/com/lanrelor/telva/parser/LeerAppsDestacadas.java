/*
 * Turns a JSON text into a list of featured apps by reading the array under "elementos" and
 * building one app from six string fields per element. On a JSON error it logs and returns
 * whatever apps it had already built.
 */
package com.lanrelor.telva.parser;

import com.lanrelor.telva.modelo.AppDestacada;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser para leer apps destacadas
 */
public class LeerAppsDestacadas {
	
	private static final LogManager logManager = new LogManager(LeerAppsDestacadas.class.getName());
	private static final String ELEMENTOS = "elementos";
	private static final String NOMBRE = "nombre";
	private static final String CATEGORIA = "categoria";
	private static final String IMAGEN = "imagen";
	private static final String DESCRIPCION = "descripcion";
	private static final String PRECIO = "precio";
	private static final String URL = "url";
	
	/**
	 * Método que retorna una lista de apps
	 * 
	 * @param jsontext
	 *            Cadena con el JSON de apps a leer
	 * @return lista de apps
	 */
	public static ArrayList<AppDestacada> parseApps(String jsontext) {
		// Created before the try block, so the apps built before a failing element are still
		// returned.
		ArrayList<AppDestacada> appsDestacadas = new ArrayList<AppDestacada>();
		String nombre;
		String categoria;
		String imagen;
		String descripcion;
		String precio;
		String url;
		
		try {
			JSONObject mainObject = new JSONObject(jsontext);
			JSONArray arrayElementos = mainObject.getJSONArray(ELEMENTOS);
			JSONObject jsonElement;
			for (int i = 0; i < arrayElementos.length(); i++){
				jsonElement = arrayElementos.getJSONObject(i);
				// getString throws if a key is missing, which ends the loop and skips that element
				// and every later one.
				nombre = jsonElement.getString(NOMBRE);
				categoria = jsonElement.getString(CATEGORIA);
				imagen = jsonElement.getString(IMAGEN);
				descripcion = jsonElement.getString(DESCRIPCION);
				precio = jsonElement.getString(PRECIO);
				url = jsonElement.getString(URL);
				
				AppDestacada app = new AppDestacada(nombre, categoria, imagen, descripcion, precio, url);
				appsDestacadas.add(app);
			}
		} catch (JSONException e) {
			// The exception is not rethrown, so a caller receives an empty or partial list rather
			// than an error.
			logManager.error("JSONException: " + e.getMessage()); //$NON-NLS-1$
			e.printStackTrace();
		}
		return appsDestacadas;
	}

}
