package com.lanrelor.telva.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrelor.telva.modelo.AppDestacada;

import java.util.ArrayList;
import java.util.List;

public class GestorApps {

	/**
	 * Single instance of GestorApps.
	 */
	private static GestorApps instance = null;
	
	/**
	 * Database
	 */
	private SQLiteDatabase db;
	
	/************************************************************************************************
	 * Singleton
	 ***********************************************************************************************/
	
	// If the instance is null, then it will be created.
	public static GestorApps getInstance(Context context) {
		// Only the first context passed is used; later ones are ignored.
		if (instance == null) {
			instance = new GestorApps(context);
		}
		return instance;
	}
	
	// This private constructor is called from GestorApps getInstance() method.
	private GestorApps(Context c) {
		// The connection is fetched once and kept. DBHelper.close() closes this same object, and
		// this class does not fetch it again.
		db = DBHelper.getInstance(c).open(c);
	}
	
	/**************************************************************************************
	 * DB ACCESS PART
	 *************************************************************************************/
	
	/******************* INSERTS PART ***************************************************************/
	
	/**
	 * This method insert all apps in the database.
	 */
	
	public void insertApps(List<AppDestacada> lista) {
		// One timestamp is used for the whole batch, so every row of a load shares the same
		// Hora_actualizacion.
		long hora = System.currentTimeMillis();
		// There is no transaction and no delete here. Each insert commits on its own, new rows are
		// added to those already stored, and a row that fails (insert returns -1) is skipped
		// without notice.
		for (AppDestacada appDestacada : lista) {
			insertApp(appDestacada, hora);
		}
	}
	
	/**
	 * This method insert one app in the database.
	 */
	
	private void insertApp(AppDestacada appDestacada, long hora) {
		db.insert(DBTables.TApps.TABLE_NAME, null, getAppCV(appDestacada, hora));
	}
	
	/******************* QUERIES ***********************************************************/
	
	
	/**
	 * This method looks for all apps ever added in the database.
	 * 
	 * @return a List<AppDestacada> object with all apps saved in the database.
	 */
	public ArrayList<AppDestacada> getApps() {
		
		ArrayList<AppDestacada> listaApps = new ArrayList<AppDestacada>();
		
		// There is no ORDER BY, so the row order is not guaranteed.
		Cursor c = db.query(
				DBTables.TApps.TABLE_NAME,
				null,
				null, null, null, null, null);
		
		if (c != null) {
			while (c.moveToNext()) {
				listaApps.add(getAppFromCursor(c));
			}
			c.close();
		}
		
		return listaApps;
	}
	
	/**
	 * This method checks if app are updated.
	 * 
	 * @return true if the database apps are updated having under HOUR and false if not.
	 */
	public boolean areAppsUpdated() {
		
		boolean res = false;
		Cursor cur = null;

		long hora = System.currentTimeMillis();
		
		// Matches rows saved less than an hour (3,600,000 ms) ago. For example, with now =
		// 10,000,000 and Hora_actualizacion = 7,000,000, the difference of 3,000,000 is below the
		// limit, so the row counts. An empty table gives false.
		String where = hora + "-" + DBTables.TApps.HORA + "<3600000";
		
		cur = db.query(
				DBTables.TApps.TABLE_NAME,
				null,
				where, null, null, null, null);
		
		if (cur != null) {
			if (cur.getCount() > 0) {
				res = true;
			} else {
				res = false;
			}
			cur.close();
		}

		return res;
	}
	
	/*******************************************************************************************/
	
	/**
	 * This method deletes all apps from data base.
	 */
	public void deleteApps() {
		db.delete(DBTables.TApps.TABLE_NAME, null, null);
	}
	
	/*******************************************************************************************/
	
	/**
	 * It gets a AppDestacada object from a Cursor.
	 * 
	 * @param c cursor.
	 * 
	 * @return a AppDestacada object.
	 */
	private AppDestacada getAppFromCursor(Cursor c) {
		// Any exception, such as a missing column, yields null, and getApps adds that null to its
		// list.
		AppDestacada app = null;
		try {
			String nombre = c.getString(c.getColumnIndex(DBTables.TApps.NOMBRE));
			String categoria = c.getString(c.getColumnIndex(DBTables.TApps.CATEGORIA));
			String imagen = c.getString(c.getColumnIndex(DBTables.TApps.IMAGEN));
			String decripcion = c.getString(c.getColumnIndex(DBTables.TApps.DESCRIPCION));
			String precio = c.getString(c.getColumnIndex(DBTables.TApps.PRECIO));
			String url = c.getString(c.getColumnIndex(DBTables.TApps.URL));
			
			app = new AppDestacada(nombre, categoria, imagen, decripcion, precio, url);
		} catch (Exception e) {
		}
		return app;
	}
	
	/**
	 * It gets a ContentValues object from a AppDestacada object.
	 * 
	 * @param appDestacada AppDestacada object.
	 * @param hora long.  
	 * 
	 * @return ContentValues object with AppDestacada data.
	 */
	private ContentValues getAppCV(AppDestacada appDestacada, long hora) {
		
		ContentValues cv = new ContentValues();

		cv.put(DBTables.TApps.NOMBRE, appDestacada.getNombre());
		cv.put(DBTables.TApps.CATEGORIA, appDestacada.getCategoria());
		cv.put(DBTables.TApps.IMAGEN, appDestacada.getImagen());
		cv.put(DBTables.TApps.DESCRIPCION, appDestacada.getDescripcion());
		cv.put(DBTables.TApps.PRECIO, appDestacada.getPrecio());
		cv.put(DBTables.TApps.URL, appDestacada.getUrl());
		cv.put(DBTables.TApps.HORA, hora);
		
		return cv;
	}

	
}
