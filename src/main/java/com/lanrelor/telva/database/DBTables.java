/*
 * Holds the SQLite schema as string constants: for each table its name, its column names and
 * ready-made CREATE and DROP statements. DBHelper runs these statements in onCreate and onUpgrade,
 * and data managers such as GestorApps use the names in their queries. Every statement uses IF NOT
 * EXISTS or IF EXISTS, so running one where the table already exists, or is absent, does nothing
 * instead of failing. No code here runs SQL or keeps state.
 */
package com.lanrelor.telva.database;

/**
 * The nested classes are inner, not static, but Java lets them declare compile-time constants, so
 * callers read values like DBTables.TApps.CREATE_TABLE without an instance.
 */
public class DBTables {

	/*************************************************************************************
	 * PUBLICATION
	 ********************************************************************************/
	public class TPublicacion {

		/**
		 * Apart from galleries, each id column is INTEGER PRIMARY KEY AUTOINCREMENT, which in
		 * SQLite makes _id the rowid alias and stops ids being reused after deletes; _id is also
		 * the name Android's CursorAdapter expects.
		 */
		public static final String TABLE_NAME = "table_publication";

		// Colums
		public static final String ID = "_id";
		/**
		 * Category and subcategory are INTEGER here, whereas the galleries table stores its
		 * category as TEXT.
		 */
		public static final String CATEGORY = "Categoria";
		public static final String SUBCATEGORY = "Subcategoria";
		public static final String FECHA = "Fecha";
		public static final String LINK = "Link";
		public static final String PUBLICATION = "Publication";
		/**
		 * The declared type LONG contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB,
		 * so SQLite gives it NUMERIC affinity; millisecond timestamps are still stored as integers
		 * and compare numerically.
		 */
		public static final String HORA = "Hora_actualizacion";

		// Create table
		public static final String CREATE_TABLE = "CREATE table IF NOT EXISTS " + TABLE_NAME + " "
				+ "(" + ID + " INTEGER" 
				+ " CONSTRAINT pk_publicaciones PRIMARY KEY AUTOINCREMENT" 
				+ ", " + CATEGORY + " INTEGER NOT NULL" 
				+ ", " + SUBCATEGORY + " INTEGER NOT NULL"
				+ ", " + FECHA + " TEXT NOT NULL" 
				+ ", " + LINK + " TEXT NOT NULL" 
				+ ", " + PUBLICATION + " BLOB NOT NULL" 
				+ ", " + HORA + " LONG NOT NULL"
				+ ")";
		
		// Drop table
		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/*************************************************************************************
	 * BLOGS DIRECTORY
	 ********************************************************************************/
	public class TBlog_Directory {

		public static final String TABLE_NAME = "Table_Blogs";

		// Colums
		public static final String ID = "_id";
		/**
		 * The only nullable column in this table; LINK beside it is required.
		 */
		public static final String URL_WEB = "Enlace_URL";
		public static final String LINK = "Link";
		public static final String BLOG_DIRECTORY = "blog_directory";
		public static final String HORA = "Hora_actualizacion";

		// Create table
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " "
				+ "(" + ID + " INTEGER" 
				+ " CONSTRAINT pk_blogs PRIMARY KEY AUTOINCREMENT" 
				+ ", " + URL_WEB + " TEXT" 
				+ ", " + LINK + " TEXT NOT NULL" 
				+ ", " + BLOG_DIRECTORY + " BLOB NOT NULL"
				+ ", " + HORA + " LONG NOT NULL" 
				+ ")";

		// Drop table
		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
		
	}

	/*************************************************************************************
	 * BLOG POST
	 ********************************************************************************/
	public class TBlog_Post {

		public static final String TABLE_NAME = "Table_Blog_Post";

		// Colums
		public static final String ID = "_id";
		public static final String LINK = "Link";
		/**
		 * Plain TEXT with no REFERENCES clause, so SQLite neither checks nor cascades this value,
		 * even with foreign keys switched on.
		 */
		public static final String PARENT_LINK = "parent_link";
		public static final String BLOG_POST = "blog_post";
		public static final String HORA = "Hora_actualizacion";

		// Create table
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " "
				+ "(" + ID + " INTEGER" 
				+ " CONSTRAINT pk_blog_posts PRIMARY KEY AUTOINCREMENT" 
				+ ", " + LINK + " TEXT NOT NULL" 
				+ ", " + PARENT_LINK + " TEXT NOT NULL" 
				+ ", " + BLOG_POST + " BLOB NOT NULL" 
				+ ", " + HORA + " LONG NOT NULL" 
				+ ")";

		// Drop table
		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/*************************************************************************************
	 * FAVORITOS
	 ********************************************************************************/
	public class TFavoritos {

		public static final String TABLE_NAME = "Table_Favoritos";

		public static final String ID = "_id";
		/**
		 * The UNIQUE constraint on this column rejects a second insert of a link that is already
		 * saved, so no extra row is added. The table has no HORA column, so an age check cannot be
		 * run on it.
		 */
		public static final String LINK = "Link";
		public static final String ARTICULO = "Articulo";

		// Create table
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID + " INTEGER"
				+ " CONSTRAINT pk_favoritos PRIMARY KEY AUTOINCREMENT" + ", " + LINK
				+ " TEXT NOT NULL CONSTRAINT uk_favoritos UNIQUE" + ", " + ARTICULO
				+ " BLOB NOT NULL" + ")";

		// Drop table
		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/*************************************************************************************
	 * MULTIMEDIA CHANELLS
	 ********************************************************************************/
	public class TCanales_Multimedia {

		public static final String TABLE_NAME = "Table_Canales_Multimedia";

		public static final String ID = "_id";
		/**
		 * Names are UNIQUE, so there is at most one row per channel name; note that LINK maps to
		 * the column Link_XML here.
		 */
		public static final String NOMBRE = "Nombre";
		public static final String LINK = "Link_XML";
		public static final String HORA = "Hora_actualizacion";

		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID + " INTEGER"
				+ " CONSTRAINT pk_canales PRIMARY KEY AUTOINCREMENT" + ", " + NOMBRE
				+ " TEXT NOT NULL CONSTRAINT uk_canales_nombre UNIQUE" + ", " + LINK + " TEXT NOT NULL" + ", " + HORA
				+ " LONG NOT NULL" + ")";

		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/*************************************************************************************
	 * GALERIAS
	 ********************************************************************************/
	public class TGalerias {

		public static final String TABLE_NAME = "Table_Galerias";

		public static final String ID = "_id";
		public static final String GALERIA = "Galeria";
		/**
		 * The same constant names map to different column strings across tables, as here with
		 * XML_URL and Link_HTML, so queries must use this class's own constants.
		 */
		public static final String LINK = "XML_URL";
		public static final String ENLACE = "Link_HTML";
		public static final String CATEGORIA = "Categoria";
		public static final String HORA = "Hora_actualizacion";

		/**
		 * There is no AUTOINCREMENT: the caller supplies the text _id, and the key is the pair
		 * (_id, Categoria). For example, ("g1","A") and ("g1","B") can both be stored, but a
		 * second ("g1","A") is rejected.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
				+ ID + " TEXT" 
				+ ", " + CATEGORIA + " TEXT NOT NULL" 
				+ ", " + GALERIA + " BLOB NOT NULL" 
				+ ", " + LINK + " TEXT NOT NULL" 
				+ ", " + ENLACE + " TEXT NOT NULL" 
				+ ", " + HORA + " LONG NOT NULL" 
				+ ", CONSTRAINT pk_galerias PRIMARY KEY (" 
						+ ID + "," + CATEGORIA + "))";

		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/*************************************************************************************
	 * GALERIAS FTS
	 ********************************************************************************/
	public class TGaleriasFTS {
		/**
		 * Only a name and a DROP statement are defined: onCreate never creates this table, and the
		 * default branch of DBHelper.onUpgrade drops it if present.
		 */
		public static final String TABLE_NAME = "Table_Galerias_FTS";
		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	
	/*************************************************************************************
	 * GALERIAS FOTOS
	 ********************************************************************************/
	public class TFotos {

		public static final String TABLE_NAME = "Table_Fotos";

		public static final String ID = "_id";
		public static final String FOTO = "Foto";
		/**
		 * Column XML_GALERIA has no REFERENCES clause, so SQLite enforces no link between its
		 * value and any other table.
		 */
		public static final String PARENT_LINK = "XML_GALERIA";

		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
				+ ID + " INTEGER" 
				+ " CONSTRAINT pk_Fotos PRIMARY KEY AUTOINCREMENT"
				+ ", " + PARENT_LINK + " TEXT NOT NULL" 
				+ ", " + FOTO + " BLOB NOT NULL" 
				+ ")";

		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/*************************************************************************************
	 * MENU
	 ********************************************************************************/
	public class TMenu {

		public static final String TABLE_NAME = "Table_Menu";

		public static final String ID = "_id";
		public static final String MENU_OBJECT = "Menu_Object";
		public static final String CATEGORIA = "Categoria";
		/**
		 * The only nullable column in the menu table.
		 */
		public static final String SUBCATEGORIA = "Subcategoria";
		public static final String TITULO = "Titulo";
		public static final String HORA = "Hora_actualizacion";

		/**
		 * The default branch of DBHelper.onUpgrade drops and recreates this table, so its rows are
		 * lost on that path.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
				+ ID + " INTEGER" 
				+ " CONSTRAINT pk_menu PRIMARY KEY AUTOINCREMENT"
				+ ", " + MENU_OBJECT + " BLOB NOT NULL" 
				+ ", " + CATEGORIA + " INTEGER NOT NULL" 
				+ ", " + SUBCATEGORIA + " INTEGER"
				+ ", " + TITULO + " TEXT NOT NULL" 
				+ ", " + HORA + " LONG NOT NULL" 
				+ ")";

		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

	/*************************************************************************************
	 * HOME
	 ********************************************************************************/
	public class THome {

		public static final String TABLE_NAME = "Table_Home";

		public static final String ID = "_id";
		public static final String SECCION = "Seccion";
		/**
		 * Maps to the column Publication_Blog_Video, stored as TEXT rather than the BLOB used by
		 * most object columns here.
		 */
		public static final String OBJETO = "Publication_Blog_Video";
		public static final String HORA = "Hora_actualizacion";

		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
				+ ID + " INTEGER" 
				+ " CONSTRAINT pk_home PRIMARY KEY AUTOINCREMENT"
				+ ", " + SECCION + " TEXT NOT NULL" 
				+ ", " + OBJETO + " TEXT NOT NULL" 
				+ ", " + HORA + " LONG NOT NULL" 
				+ ")";

		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	
	/*************************************************************************************
	 * CONSULTORIO
	 ********************************************************************************/
	public class TConsultorios {

		public static final String TABLE_NAME = "Table_Consultorio";

		public static final String ID = "_id";
		/**
		 * PREGUNTA maps to the column Consulta; question and answer are both BLOB NOT NULL.
		 */
		public static final String PREGUNTA = "Consulta";
		public static final String RESPUESTA = "Respuesta";
		public static final String FECHA = "Fecha";
		public static final String HORA = "Hora_actualizacion";

		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
				+ ID + " INTEGER" 
				+ " CONSTRAINT pk_consultorios PRIMARY KEY AUTOINCREMENT"
				+ ", " + PREGUNTA + " BLOB NOT NULL" 
				+ ", " + RESPUESTA + " BLOB NOT NULL" 
				+ ", " + FECHA + " TEXT NOT NULL" 
				+ ", " + HORA + " LONG NOT NULL" 
				+ ")";

		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	
	/*************************************************************************************
	 * CONCURSOS
	 ********************************************************************************/
	public class TConcursos {
		
		public static final String TABLE_NAME = "Table_Concursos";
		
		public static final String ID = "_id";
		/**
		 * LINK maps to the column Enlace in this table.
		 */
		public static final String LINK = "Enlace";
		public static final String CONCURSO = "Concurso";
		public static final String HORA = "Hora_actualizacion";
		
		/**
		 * On upgrade this runs only through IF NOT EXISTS, so a table that already exists keeps
		 * its current columns.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
				+ ID + " INTEGER" 
				+ " CONSTRAINT pk_concursos PRIMARY KEY AUTOINCREMENT"
				+ ", " + LINK + " TEXT NOT NULL" 
				+ ", " + CONCURSO + " BLOB NOT NULL" 
				+ ", " + HORA + " LONG NOT NULL" 
				+ ")";

		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}
	
	/*************************************************************************************
	 * APPS
	 ********************************************************************************/
	public class TApps {
		
		public static final String TABLE_NAME = "Table_Apps";
		
		public static final String ID = "_id";
		public static final String NOMBRE = "Nombre";
		public static final String CATEGORIA = "Categoria";
		public static final String IMAGEN = "Imagen";
		public static final String DESCRIPCION = "Descripcion";
		public static final String PRECIO = "Precio";
		public static final String URL = "Url";
		/**
		 * GestorApps.insertApps stores one System.currentTimeMillis value for the whole batch.
		 * areAppsUpdated then counts rows where now minus this value is under 3600000 ms; e.g.
		 * rows stored at t and checked at t+1800000 still count as fresh.
		 */
		public static final String HORA = "Hora_actualizacion";
		
		/**
		 * Every data column is TEXT NOT NULL, so an AppDestacada with a null field fails its own
		 * insert. SQLiteDatabase.insert returns -1 for that row, and the other rows of the batch
		 * are still inserted.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
				+ ID + " INTEGER" 
				+ " CONSTRAINT pk_apps PRIMARY KEY AUTOINCREMENT"
				+ ", " + NOMBRE + " TEXT NOT NULL" 
				+ ", " + CATEGORIA + " TEXT NOT NULL" 
				+ ", " + IMAGEN + " TEXT NOT NULL" 
				+ ", " + DESCRIPCION + " TEXT NOT NULL" 
				+ ", " + PRECIO + " TEXT NOT NULL" 
				+ ", " + URL + " TEXT NOT NULL" 
				+ ", " + HORA + " LONG NOT NULL" 
				+ ")";

		public static final String DROP_TABLE  = "DROP TABLE IF EXISTS " + TABLE_NAME;
	}

}
