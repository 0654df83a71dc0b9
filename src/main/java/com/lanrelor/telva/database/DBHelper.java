/*
 * Keeps one shared SQLiteOpenHelper and one cached writable connection, and builds or migrates the
 * schema from the SQL strings in DBTables. Callers such as GestorApps get the helper from
 * getInstance and the connection from open. Both values sit in static fields, so every caller
 * shares one connection until close clears it.
 */
package com.lanrelor.telva.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrelor.telva.database.DBTables.TApps;
import com.lanrelor.telva.database.DBTables.TBlog_Directory;
import com.lanrelor.telva.database.DBTables.TBlog_Post;
import com.lanrelor.telva.database.DBTables.TCanales_Multimedia;
import com.lanrelor.telva.database.DBTables.TConcursos;
import com.lanrelor.telva.database.DBTables.TConsultorios;
import com.lanrelor.telva.database.DBTables.TFavoritos;
import com.lanrelor.telva.database.DBTables.TFotos;
import com.lanrelor.telva.database.DBTables.TGalerias;
import com.lanrelor.telva.database.DBTables.TGaleriasFTS;
import com.lanrelor.telva.database.DBTables.THome;
import com.lanrelor.telva.database.DBTables.TMenu;
import com.lanrelor.telva.database.DBTables.TPublicacion;
import com.lanrelor.utils.logmanager.LogManager;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "telva_database";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the version stored on the
	 * device; e.g. a device at 16 gets oldVersion 16 and newVersion 17.
	 */
	private static final int DATABASE_VERSION = 17;

	private static DBHelper instance = null;
	private static SQLiteDatabase open = null;
	
	// LOG
	private final LogManager logManager = new LogManager(DBHelper.class.getName());

	/************************************************************************************************
	 * Singleton
	 ***********************************************************************************************/
	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	public SQLiteDatabase open(Context context) {
		if (open == null) {
			open = getInstance(context).getWritableDatabase();
			// Foreign-key enforcement is a per-connection SQLite setting, so it is set each time a
			// new connection is made, including after close.
			open.execSQL("PRAGMA foreign_keys=ON;"); 
		}
		return open;
	}
	
	@Override
	public void close() {
		if(open != null){
			open.close();
			// Clearing the field makes the next open call create a fresh connection instead of
			// returning a closed one.
			open = null;
		}
	}

	/**************************************************************************************
	 * DATABASE FUNCTIONS
	 *************************************************************************************/
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TPublicacion.CREATE_TABLE);
		db.execSQL(TBlog_Directory.CREATE_TABLE);
		db.execSQL(TBlog_Post.CREATE_TABLE);
		db.execSQL(TFavoritos.CREATE_TABLE);
		db.execSQL(TCanales_Multimedia.CREATE_TABLE);
		db.execSQL(TGalerias.CREATE_TABLE);
		db.execSQL(TFotos.CREATE_TABLE);
		db.execSQL(TMenu.CREATE_TABLE);
		db.execSQL(THome.CREATE_TABLE);
		db.execSQL(TConsultorios.CREATE_TABLE);
		db.execSQL(TConcursos.CREATE_TABLE);
		db.execSQL(TApps.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logManager.warn("Database is upgrading from " + oldVersion + " to " + newVersion);
		// Version 16 lacks only the apps table. Any other old version takes default, which
		// rebuilds menu and home and so loses their rows. It also adds concursos and apps, but
		// only where missing because of IF NOT EXISTS, and drops the galleries FTS table.
		switch(oldVersion){
		case 16:
			db.execSQL(TApps.CREATE_TABLE);
			break;
		default:
			db.execSQL(TMenu.DROP_TABLE);
			db.execSQL(TMenu.CREATE_TABLE);
			db.execSQL(THome.DROP_TABLE);
			db.execSQL(THome.CREATE_TABLE);
			db.execSQL(TConcursos.CREATE_TABLE);
			db.execSQL(TGaleriasFTS.DROP_TABLE);
			db.execSQL(TApps.CREATE_TABLE);
		}
	}
	
}
