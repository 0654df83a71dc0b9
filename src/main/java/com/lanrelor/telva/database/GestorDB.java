/*
 * Caches content fetched elsewhere in a local SQLite database, with one table per kind of content,
 * and reads it back. Most objects are stored whole as Java-serialized blobs beside a few plain
 * columns (link, category, section, timestamp). Readers filter and order rows by those columns,
 * then deserialize the blob. Batch inserts stamp every row of one call with the same
 * Hora_actualizacion, in milliseconds. The "saved and up to date" checks accept only rows stamped
 * less than 3600000 ms (one hour) before a reference time, while the plain "saved" checks only ask
 * whether any rows exist. All methods share the single database handle opened by the one instance.
 */
package com.lanrelor.telva.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanrelor.telva.R;
import com.lanrelor.telva.modelo.BlogDirectory;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Concurso;
import com.lanrelor.telva.modelo.Consulta;
import com.lanrelor.telva.modelo.Favorito;
import com.lanrelor.telva.modelo.MenuObject;
import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.home.BlogHome;
import com.lanrelor.telva.modelo.multimedia.Canal;
import com.lanrelor.telva.modelo.multimedia.Foto;
import com.lanrelor.telva.modelo.multimedia.Galeria;
import com.lanrelor.telva.modelo.multimedia.GaleriaFotos;
import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Obtained only through getInstance, so every caller works on the same open database handle.
 */
public class GestorDB {

	/**
	 * Opened once in the constructor and used by every query, insert and delete; no method here
	 * closes it.
	 */
	private final SQLiteDatabase db;
	/**
	 * Created lazily by the first getInstance call and kept for the life of the process.
	 */
	private static GestorDB instance;
    /**
     * Used only by getTitleByCategory to read the R.string.flecha_titulo separator; it is the
     * Context passed to the first getInstance call.
     */
    private Context context;
    private static final LogManager logManager = new LogManager(GestorDB.class.getName());
	
	/**
	 * Gets DBHelper's shared instance and opens the database through it, so building a GestorDB
	 * already holds an open connection.
	 */
	private GestorDB(Context context) {

		DBHelper dbHelper = DBHelper.getInstance(context);

		db = dbHelper.open(context);
        this.context = context;

				
	}
	
	/**
	 * The first call builds the instance with its Context. Later calls ignore their argument and
	 * return that same object.
	 */
	public static GestorDB getInstance(Context context) {

		if (instance==null){
			instance = new GestorDB(context);
		}
		return instance;
		
	}

	/**
	 * Writes the object with standard Java serialization into an in-memory byte array. On
	 * IOException, for example NotSerializableException, it logs and returns null, so the column
	 * being filled receives null.
	 */
	private byte[] serializeObject(Object o) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf=null;

		try {

			ObjectOutput out = new ObjectOutputStream(bos);

			out.writeObject(o);

			// Closing flushes the ObjectOutputStream's internal buffer into bos; taking the bytes
			// before this could lose the tail of the stream.
			out.close();

			buf = bos.toByteArray();

		}
		catch(IOException ioe) {

            logManager.error("Error serializing object: " + ioe.getMessage());
            return null;
		}

		return buf;

	}

	/**
	 * Inverse of serializeObject. Any exception, including a null array, truncated data or a class
	 * that can no longer be found, is logged and yields null. Callers then cast and add that null
	 * as it is.
	 */
	private Object deserializeObject(byte[] b) {

		ByteArrayInputStream bis=null;
		ObjectInputStream in=null;
		Object o=null;

		try {

			bis = new ByteArrayInputStream(b);
			in = new ObjectInputStream(bis);
			o = in.readObject();
			in.close();

		} catch(Exception ioe) {

            logManager.error("Error deserializing object: " + ioe.getMessage());
		}

		return o;
		
	}
	
	/**
	 * Opens a transaction on the shared handle so that a caller can group several single-row
	 * inserts, such as the insertHome overloads, into one commit.
	 */
	public void beginTransaction(){
		db.beginTransaction();
	}
	
	/**
	 * Marks the open transaction successful before ending it, so this pair always commits whatever
	 * ran since beginTransaction. Every call must follow a matching beginTransaction.
	 */
	public void endTransaction(){
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Fills one row of table_publication. Categoria and Subcategoria let whole categories be read,
	 * checked and deleted together, Fecha drives ordering, and Publication holds the full object.
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	private long insertPublication(Publication publication, int categoria, int subcategoria, long hora) {

		ContentValues values = new ContentValues();

        values.put("Link", publication.getLink());
        values.put("Categoria", categoria);
        values.put("Subcategoria", subcategoria);
        values.put("Fecha", publication.getFechaPublicacion());
        values.put("Publication", serializeObject(publication));
        values.put("Hora_actualizacion", hora);
		
		return db.insert("table_publication", null, values);

	}

    /**
     * Inserts the whole list inside one transaction, so the rows are committed together. Existing
     * rows for the same category pair are left in place; deletePublications is what removes them.
     */
    public void insertPublications(List<Publication> listaPublicaciones, int categoria, int subcategoria) {

        db.beginTransaction();

        // Read once, before the loop, so every row of this batch shares one stamp and the
        // freshness checks see the batch as a single refresh.
        long hora = System.currentTimeMillis();

        for (Publication publication : listaPublicaciones) {

            insertPublication(publication, categoria, subcategoria, hora);

        }

        // Without setTransactionSuccessful, endTransaction would roll back every insert made in
        // the loop.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Enlace_URL is the key getBlogByLink searches on, and Link is stored alongside it. The blob
     * carries the full BlogDirectory for getAllBlogDirectories.
     */
    public void insertBlogDirectories(List<BlogDirectory> listaBlogs) {

        db.beginTransaction();

        long hora = System.currentTimeMillis();

        for (BlogDirectory blogDir : listaBlogs) {

            ContentValues values = new ContentValues();

            values.put("Enlace_URL", blogDir.getUrlWeb());
            values.put("Link", blogDir.getLink());
            values.put("blog_directory", serializeObject(blogDir));
            values.put("Hora_actualizacion", hora);

            db.insert("Table_Blogs", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * parent_link ties each post to its blog. getAllBlogPosts, isBlogSavedAndUpToDate,
     * isBlogInDatabase and deleteBlogPosts all select by that column.
     */
    public void insertBlogPosts(List<BlogPost> blogPostList) {

        db.beginTransaction();

        long hora = System.currentTimeMillis();

        for (BlogPost blogPost : blogPostList) {

            ContentValues values = new ContentValues();

            values.put("Link", blogPost.getLink());
            values.put("parent_link", blogPost.getParentLink());
            values.put("blog_post", serializeObject(blogPost));
            values.put("Hora_actualizacion", hora);

            db.insert("Table_Blog_Post", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Single insert with no transaction and no Hora_actualizacion, so favorites never take part in
     * a freshness check. Link is the key used by isArticleFav and deleteFav.
     */
    public long insertFavorito(Favorito fav){

        ContentValues values = new ContentValues();

        values.put("Link", fav.getLink());
        values.put("Articulo", serializeObject(fav));

        return db.insert("Table_Favoritos", null, values);
    }

    /**
     * Stores only the name and XML link, with no blob; getMultimediaChannels rebuilds each Canal
     * from these two columns.
     */
    public void insertCanales(List<Canal> listaCanales) {

        db.beginTransaction();

        long hora = System.currentTimeMillis();

        for (Canal canal : listaCanales) {

            ContentValues values = new ContentValues();

            values.put("Nombre", canal.getNombre());
            values.put("Link_XML", canal.getXml());
            values.put("Hora_actualizacion", hora);

            db.insert("Table_Canales_Multimedia", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Categoria here is the channel name that getGalerias, deleteGalerias and trimTo50Galleries
     * filter on, and _id comes from getIdUnico. XML_URL holds the photo XML for GaleriaFotos or
     * the video URL for GaleriaVideo; any other subclass leaves the column unset.
     */
    public void insertGalerias(List<Galeria> listaGalerias){

        db.beginTransaction();

        long hora = System.currentTimeMillis();

        for (Galeria galeria : listaGalerias) {

            ContentValues values = new ContentValues();

            values.put("_id", galeria.getIdUnico());
            values.put("Categoria", galeria.getCategoria());
            values.put("Galeria", serializeObject(galeria));
            if (galeria instanceof GaleriaFotos) {
                values.put("XML_URL", ((GaleriaFotos) galeria).getXml());
            } else if (galeria instanceof GaleriaVideo){
                values.put("XML_URL", ((GaleriaVideo) galeria).getUrlVideo());
            }
            values.put("Link_HTML", galeria.getEnlace());
            values.put("Hora_actualizacion", hora);

            db.insert("Table_Galerias", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Photos are grouped by XML_GALERIA, the key getFotos and deleteFotos use. These rows carry no
     * timestamp.
     */
    public void insertFotos(List<Foto> listaFotos){

        db.beginTransaction();

        for (Foto foto : listaFotos) {

            ContentValues values = new ContentValues();

            values.put("XML_GALERIA", foto.getXmlGaleria());
            values.put("Foto", serializeObject(foto));

            db.insert("Table_Fotos", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Categoria, Subcategoria and Titulo are copied out of each MenuObject so lookups can filter
     * without deserializing. The category lookups below read only rows whose Subcategoria is -1
     * and find sub-entries in that row's getSubmenus list.
     */
    public void insertMenu(List<MenuObject> listaMenu){

        db.beginTransaction();

        long hora = System.currentTimeMillis();

        for (MenuObject menu : listaMenu) {

            ContentValues values = new ContentValues();

            values.put("Menu_Object", serializeObject(menu));
            values.put("Categoria", menu.getCategoria());
            values.put("Subcategoria", menu.getSubcategoria());
            values.put("Titulo", menu.getTitulo());
            values.put("Hora_actualizacion", hora);

            db.insert("Table_Menu", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The three insertHome overloads write the same column, so a section can mix publications,
     * blogs and videos. The caller passes hora so that many single inserts can share one stamp,
     * and each call runs outside any transaction unless the caller opens one.
     */
    public long insertHome(String seccion, Publication publi, long hora){

        ContentValues values = new ContentValues();

        values.put("Seccion", seccion);
        values.put("Publication_Blog_Video", serializeObject(publi));
        values.put("Hora_actualizacion", hora);

        return db.insert("Table_Home", null, values);
    }

    public long insertHome(String seccion, BlogHome blog, long hora){

        ContentValues values = new ContentValues();

        values.put("Seccion", seccion);
        values.put("Publication_Blog_Video", serializeObject(blog));
        values.put("Hora_actualizacion", hora);

        return db.insert("Table_Home", null, values);
    }

    public long insertHome(String seccion, GaleriaVideo video, long hora){

        ContentValues values = new ContentValues();

        values.put("Seccion", seccion);
        values.put("Publication_Blog_Video", serializeObject(video));
        values.put("Hora_actualizacion", hora);

        return db.insert("Table_Home", null, values);
    }

    /**
     * Question and answer are serialized as separate blobs; getConsultorio casts each one back to
     * a List of ObjetoDescripcion.
     */
    public void insertConsultas(List<Consulta> listaConsultas){

        db.beginTransaction();

        long hora = System.currentTimeMillis();

        for (Consulta consultaIns : listaConsultas) {

            ContentValues values = new ContentValues();

            // getConsulta and getRespuesta are serialized on their own, not the Consulta wrapper,
            // and getConsultorio builds a new Consulta from the two blobs plus Fecha.
            values.put("Consulta", serializeObject(consultaIns.getConsulta()));
            values.put("Respuesta", serializeObject(consultaIns.getRespuesta()));
            values.put("Fecha", consultaIns.getFecha());
            values.put("Hora_actualizacion", hora);

            db.insert("Table_Consultorio", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Enlace holds the contest link next to the serialized Concurso. Like the other batch inserts,
     * one stamp covers the whole list.
     */
    public void insertConcursos(List<Concurso> listaConcursos){

        db.beginTransaction();

        long hora = System.currentTimeMillis();

        for (Concurso concurso : listaConcursos) {

            ContentValues values = new ContentValues();

            values.put("Enlace", concurso.getLink());
            values.put("Concurso", serializeObject(concurso));
            values.put("Hora_actualizacion", hora);

            db.insert("Table_Concursos", null, values);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }
	
	/**
	 * Returns the deserialized publications of one category pair, newest Fecha first, or an empty
	 * list. Ordering relies on Fecha being text that SQLite's datetime() can parse; for other text
	 * datetime() yields NULL.
	 */
	public List<Publication> getAllPublications(int categoria, int subcategoria) {
		
		List<Publication> listaPublicaciones = new ArrayList<>();
		
		String[] select = {"Publication"};
		String where = "Categoria=? AND Subcategoria=?";
		String[] whereargs = {String.valueOf(categoria), String.valueOf(subcategoria)};
		
		// The first argument true makes the query DISTINCT, so rows whose serialized bytes are
		// identical come back once.
		Cursor c = db.query(true, "table_publication", select, where, whereargs, null, null,
				"datetime(Fecha) DESC", null);
		if (c!=null){
			while(c.moveToNext()){

				byte[] b = c.getBlob(c.getColumnIndex("Publication"));
				Publication publi = (Publication) deserializeObject(b);
				listaPublicaciones.add(publi);

			}
			c.close();
		}
		
		return listaPublicaciones;
		
	}

    /**
     * Returns every stored blog directory in ascending _id order, or an empty list when the table
     * is empty.
     */
    public List<BlogDirectory> getAllBlogDirectories() {

        List<BlogDirectory> listaBlogs = new ArrayList<>();

        String[] columns = {"blog_directory"};

        Cursor c = db.query(true, "Table_Blogs", columns, null, null, null, null,
                "_id ASC", null);

        if (c!=null){
            while(c.moveToNext()){
                byte[] b = c.getBlob(c.getColumnIndex("blog_directory"));
                BlogDirectory blog = (BlogDirectory) deserializeObject(b);
                listaBlogs.add(blog);
            }
            c.close();
        }

        return listaBlogs;
    }

    /**
     * Returns the posts of the blog whose link was stored as parent_link, in ascending _id order,
     * or an empty list.
     */
    public List<BlogPost> getAllBlogPosts(String parentLink) {

        List<BlogPost> listaBlogPosts = new ArrayList<>();

        String[] columns = {"blog_post"};
        String where = "parent_link=?";
        String[] whereargs = {parentLink};

        Cursor c = db.query(true, "Table_Blog_Post", columns, where, whereargs, null, null,
                "_id ASC", null);

        if (c!=null){
            while(c.moveToNext()){
                byte[] b = c.getBlob(c.getColumnIndex("blog_post"));
                BlogPost article = (BlogPost) deserializeObject(b);
                listaBlogPosts.add(article);
            }
            c.close();
        }

        return listaBlogPosts;
    }

	/**
	 * Only the first matching row is read. The result is null when no row has this Link or when
	 * its blob fails to deserialize.
	 */
	public Publication getPublicationByLink(String link) {
		
		Publication publi = null;

		String where = "Link=?";
		String[] whereargs = {link};
		
		Cursor c = db.query("table_publication", null, where, whereargs, null, null,null);
		if (c!=null){

			if (c.moveToFirst()){
				publi = (Publication) deserializeObject(c.getBlob(c.getColumnIndex("Publication")));
			}
			c.close();
		}

		return publi;

	}

    /**
     * Returns {Categoria, Subcategoria} of the first row with this Link. When no row matches, the
     * freshly allocated array stays {0, 0}.
     */
    public int[] getCategoryByLink(String link) {

        int[] categoria = new int[2];

        String[] select = {"Categoria", "Subcategoria"};

        String where = "Link=?";
        String[] whereargs = {link};

        Cursor c = db.query("table_publication", select, where, whereargs, null, null,null);
        if (c!=null){

            if (c.moveToFirst()){
                categoria[0] = c.getInt(c.getColumnIndex("Categoria"));
                categoria[1] = c.getInt(c.getColumnIndex("Subcategoria"));
            }
            c.close();
        }

        return categoria;

    }

    /**
     * Returns the Categoria of the first menu row with exactly this Titulo, or 0 when none
     * matches.
     */
    public int getCategoryByTitle(String name){

        int category = 0;

        String[] select = {"Categoria"};

        String where = "Titulo=?";

        String[] whereargs = {name};

        Cursor c = db.query("Table_Menu", select, where, whereargs, null, null, null);

        if (c != null){

            if (c.moveToFirst()){

                category = c.getInt(c.getColumnIndex("Categoria"));

            }

            c.close();

        }

        return category;
    }

    /**
     * Builds a display title. For example, if the top-level row for categoria 4 is titled "A" and
     * one of its submenus has Subcategoria 2 and title "B", then calling with (4, 2) returns "A",
     * then the flecha_titulo string, then "B". If no submenu matches, only "A" is returned, and ""
     * if no top-level row exists.
     */
    public String getTitleByCategory(int categoria, int subcategoria){

        String titulo = "";

        MenuObject objetoMenu = null;

        String[] select = {"Titulo", "Menu_Object"};
        String where = "Categoria=? AND Subcategoria=?";
        // The literal "-1" selects the top-level menu row; the requested subcategoria is matched
        // afterwards against its deserialized submenus.
        String[] whereargs = {String.valueOf(categoria), "-1"};

        Cursor c = db.query("Table_Menu", select, where, whereargs, null, null, null);

        if (c != null){

            if (c.moveToFirst()){

                titulo = c.getString(c.getColumnIndex("Titulo"));
                objetoMenu = (MenuObject) deserializeObject(c.getBlob(c.getColumnIndex("Menu_Object")));

            }

            c.close();
        }

        if (objetoMenu != null){

            if (objetoMenu.getSubmenus() != null && objetoMenu.getSubmenus().size() > 0) {

                for (MenuObject objetoMenuActual : objetoMenu.getSubmenus()){

                    if (objetoMenuActual.getSubcategoria()== subcategoria){

                        titulo+= context.getString(R.string.flecha_titulo)+objetoMenuActual.getTitulo();
                        break;
                    }

                }

            }
        }

        return titulo;
    }


    /**
     * Returns the Titulo of the top-level row (Subcategoria -1) for this category, or "" when
     * there is none.
     */
    public String getNombreSeccionByCategory(int categoria){

        String titulo = "";

        String[] select = {"Titulo", "Menu_Object"};
        String where = "Categoria=? AND Subcategoria=?";
        String[] whereargs = {String.valueOf(categoria), "-1"};

        Cursor c = db.query("Table_Menu", select, where, whereargs, null, null, null);

        if (c != null){

            if (c.moveToFirst()){

                titulo = c.getString(c.getColumnIndex("Titulo"));
            }
            c.close();

        }

        return titulo;
    }

    /**
     * Returns only the title of the matching submenu, without the section prefix. The result is ""
     * when the category row is missing, has no submenus, or none of them has this subcategoria.
     */
    public String getNombreSubseccionByCategory(int categoria, int subcategoria){

        String titulo = "";

        MenuObject objetoMenuPrincipal = null;

        String[] select = {"Titulo", "Menu_Object"};
        String where = "Categoria=? AND Subcategoria=?";
        String[] whereargs = {String.valueOf(categoria), "-1"};

        Cursor c = db.query("Table_Menu", select, where, whereargs, null, null, null);

        if (c != null){

            if (c.moveToFirst()){

                objetoMenuPrincipal = (MenuObject) deserializeObject(c.getBlob(c.getColumnIndex("Menu_Object")));

            }

            c.close();
        }

        if (objetoMenuPrincipal != null){

            if (objetoMenuPrincipal.getSubmenus() != null && objetoMenuPrincipal.getSubmenus().size() > 0) {

                for (MenuObject objetoMenuActual : objetoMenuPrincipal.getSubmenus()){

                    if (objetoMenuActual.getSubcategoria()== subcategoria){

                        titulo = objetoMenuActual.getTitulo();
                        break;
                    }

                }

            }
        }

        return titulo;
    }


    /**
     * Resolves the feed URL for a category pair. If the top-level row has submenus, the URL comes
     * from the one whose Subcategoria matches, and is "" if none does. If the row has no submenus,
     * its own getUrlXml is returned whatever subcategoria was asked for.
     */
    public String getXMLByCategory(int categoria, int subcategoria) {

        String xml = "";
        MenuObject objetoMenu = null;

        String[] select = {"Menu_Object"};
        String where = "Categoria=? AND Subcategoria=?";
        String[] whereargs = {String.valueOf(categoria), "-1"};

        Cursor c = db.query("Table_Menu", select, where, whereargs, null, null, null);

        if (c != null){

            if (c.moveToFirst()){

                objetoMenu = (MenuObject) deserializeObject(c.getBlob(c.getColumnIndex("Menu_Object")));

            }

            c.close();
        }

        if (objetoMenu != null){

            if (objetoMenu.getSubmenus() != null && objetoMenu.getSubmenus().size() > 0) {

                for (MenuObject objetoMenuActual : objetoMenu.getSubmenus()){

                    if (objetoMenuActual.getSubcategoria()== subcategoria){

                        xml = objetoMenuActual.getUrlXml();
                        break;
                    }

                }

            } else {

                // A category without submenus is served by its own feed, so the subcategoria
                // argument has no effect on this path.
                xml = objetoMenu.getUrlXml();

            }
        }

        return xml;
    }

    /**
     * Matches on Enlace_URL, not on the Link column, and returns the first hit or null.
     */
    public BlogDirectory getBlogByLink(String link_url) {

        BlogDirectory blog = null;

        String[] columns = {"blog_directory"};
        String where = "Enlace_URL=?";
        String[] whereargs = {link_url};

        Cursor c = db.query("Table_Blogs", columns, where, whereargs, null, null, null);
        if (c!=null){
            if (c.moveToFirst()){
                blog = (BlogDirectory) deserializeObject(c.getBlob(c.getColumnIndex("blog_directory")));
            }
            c.close();
        }

        return blog;
    }

    /**
     * Matches a single post by its own Link, unlike getAllBlogPosts, which groups by parent_link.
     */
    public BlogPost getBlogPostByLink(String link_url) {

        BlogPost blogPost = null;

        String[] columns = {"blog_post"};
        String where = "Link=?";
        String[] whereargs = {link_url};

        Cursor c = db.query("Table_Blog_Post", columns, where, whereargs, null, null, null);
        if (c!=null){
            if (c.moveToFirst()){
                blogPost = (BlogPost) deserializeObject(c.getBlob(c.getColumnIndex("blog_post")));
            }
            c.close();
        }

        return blogPost;
    }


    /**
     * Orders by descending _id, so rows inserted later come first. The list is created only once
     * the cursor is non-null and is empty when there are no favorites.
     */
    public List<Favorito> getAllFavorites() {

        List<Favorito> listaFavoritos = null;

        String[] select = {"Articulo"};

        Cursor c = db.query("Table_Favoritos", select, null, null, null, null, "_id DESC");
        if (c!=null){
            listaFavoritos = new ArrayList<>();
            while(c.moveToNext()){

                Favorito fav = (Favorito)deserializeObject(c.getBlob(c.getColumnIndex("Articulo")));
                listaFavoritos.add(fav);
            }
            c.close();
        }

        return listaFavoritos;

    }

    /**
     * Rebuilds each Canal from its two plain columns. With no ORDER BY, the row order is whatever
     * SQLite returns.
     */
    public List<Canal> getMultimediaChannels() {

        List<Canal> listaCanales = null;

        String[] columns = {"Nombre", "Link_XML"};
        Cursor c = db.query("Table_Canales_Multimedia", columns, null, null, null, null, null);

        if (c != null){

            listaCanales = new ArrayList<>();

            while (c.moveToNext()){

                String nombre = c.getString(c.getColumnIndex("Nombre"));
                String link = c.getString(c.getColumnIndex("Link_XML"));
                listaCanales.add(new Canal(nombre, link));
            }

            c.close();
        }

        return listaCanales;
    }

    /**
     * Returns the galleries of one channel, ordered by descending Hora_actualizacion so later
     * batches come first. Rows inside one batch share a stamp, so this clause does not order them
     * among themselves. trimTo50Galleries depends on this ordering.
     */
    public List<Galeria> getGalerias(String canal) {

        List<Galeria> galerias = new ArrayList<>();

        String[] columns = {"Galeria"};
        String where = "Categoria=?";
        String[] whereargs = {canal};

        Cursor c = db.query("Table_Galerias", columns, where, whereargs, null, null, "Hora_actualizacion DESC");

        if (c != null){

            while (c.moveToNext()){

                galerias.add((Galeria)deserializeObject(c.getBlob(c.getColumnIndex("Galeria"))));

            }

            c.close();

        }

        return galerias;
    }

    /**
     * Looks a gallery up by its Link_HTML page link and returns the first match or null.
     */
    public Galeria getGaleria(String enlace) {

        Galeria galeria = null;

        String[] columns = {"Galeria"};
        String where = "Link_HTML=?";
        String[] whereargs = {enlace};

        Cursor c = db.query("Table_Galerias", columns, where, whereargs, null, null, null);

        if (c != null){

            if (c.moveToFirst()){

                galeria = (Galeria)deserializeObject(c.getBlob(c.getColumnIndex("Galeria")));

            }

            c.close();

        }

        return galeria;
    }

    /**
     * Looks a gallery up by _id alone, whatever its channel.
     */
    public Galeria getGaleriaById(String id) {

        Galeria galeria = null;

        String[] columns = {"Galeria"};
        String where = "_id=?";
        String[] whereargs = {id};

        Cursor c = db.query("Table_Galerias", columns, where, whereargs, null, null, null);

        if (c != null){

            if (c.moveToFirst()){

                galeria = (Galeria)deserializeObject(c.getBlob(c.getColumnIndex("Galeria")));

            }

            c.close();

        }

        return galeria;
    }

    /**
     * Matches both _id and channel. The same id stored under another channel is not returned here.
     */
    public Galeria getGaleria(String id, String categoria) {

        Galeria galeria = null;

        String[] columns = {"Galeria"};
        String where = "_id=? AND Categoria=?";
        String[] whereargs = {id, categoria};

        Cursor c = db.query("Table_Galerias", columns, where, whereargs, null, null, null);

        if (c != null){

            if (c.moveToFirst()){

                galeria = (Galeria)deserializeObject(c.getBlob(c.getColumnIndex("Galeria")));

            }

            c.close();

        }

        return galeria;
    }

    /**
     * Returns the photos stored under this gallery XML key, in SQLite's row order, or an empty
     * list.
     */
    public List<Foto> getFotos(String galeria) {

        List<Foto> listaFotos = null;

        String[] columns = {"Foto"};
        String where = "XML_GALERIA=?";
        String[] whereargs = {galeria};

        Cursor c = db.query("Table_Fotos", columns, where, whereargs, null, null, null);

        if (c != null){

            listaFotos = new ArrayList<>();

            while (c.moveToNext()){

                listaFotos.add((Foto)deserializeObject(c.getBlob(c.getColumnIndex("Foto"))));
            }

            c.close();

        }

        return listaFotos;
    }

    /**
     * Returns every menu row deserialized, whatever its Categoria or Subcategoria.
     */
    public List<MenuObject> getMenu() {

        List<MenuObject> listaMenu = null;

        String[] columns = {"Menu_Object"};
        Cursor c = db.query("Table_Menu", columns, null, null, null, null, null);

        if (c != null) {

            listaMenu = new ArrayList<>();

            while (c.moveToNext()) {

                listaMenu.add((MenuObject) deserializeObject(c.getBlob(c.getColumnIndex("Menu_Object"))));

            }

            c.close();

        }

        return listaMenu;
    }

    /**
     * Entries come back in insertion order (_id ascending) as plain Objects, each being whatever
     * one of the insertHome overloads stored. The caller must check each element's type.
     */
    public List<Object> getHomePublication(String seccion) {

        List<Object> listaPublicaciones = null;

        String[] columns = {"Publication_Blog_Video"};
        String where = "Seccion=?";
        String[] whereargs = {seccion};

        Cursor c = db.query("Table_Home", columns, where, whereargs, null, null, "_id ASC");

        if (c != null){

            listaPublicaciones = new ArrayList<>();

            while (c.moveToNext()){

                listaPublicaciones.add(deserializeObject(c.getBlob(c.getColumnIndex("Publication_Blog_Video"))));

            }

            c.close();
        }

        return listaPublicaciones;
    }

    /**
     * Rebuilds each Consulta from its two list blobs and its Fecha text. The casts are unchecked,
     * so a blob of another type fails only when the lists are used.
     */
    public List<Consulta> getConsultorio() {

        List<Consulta> listaConsultas = null;

        String[] columns = {"Consulta", "Respuesta", "Fecha"};

        Cursor c = db.query("Table_Consultorio", columns, null, null, null, null, null);

        if (c != null){

            listaConsultas = new ArrayList<>();

            while(c.moveToNext()){

                // A blob that failed to deserialize becomes a null list here, not an exception.
                List<ObjetoDescripcion> consulta = (List<ObjetoDescripcion>)deserializeObject(c.getBlob(c.getColumnIndex("Consulta")));
                List<ObjetoDescripcion> respuesta = (List<ObjetoDescripcion>)deserializeObject(c.getBlob(c.getColumnIndex("Respuesta")));
                String fecha = c.getString(c.getColumnIndex("Fecha"));

                listaConsultas.add(new Consulta(consulta, respuesta, fecha));
            }

            c.close();
        }


        return listaConsultas;
    }

    /**
     * Returns all stored contests in SQLite's row order, or an empty list.
     */
    public List<Concurso> getConcursos() {

        List<Concurso> listaConcursos = null;

        String[] columns = {"Concurso"};
        Cursor c = db.query("Table_Concursos", columns, null, null, null, null, null);

        if (c != null) {

            listaConcursos = new ArrayList<>();

            while (c.moveToNext()) {

                listaConcursos.add((Concurso) deserializeObject(c.getBlob(c.getColumnIndex("Concurso"))));

            }

            c.close();

        }

        return listaConcursos;
    }


	/**
	 * hora is written into the SQL text as a number, and a row counts as fresh when hora minus its
	 * stamp is below 3600000. For example, a stamp of 1000000 with hora 3000000 gives 2000000,
	 * which is fresh, while hora 5000000 gives 4000000, which is stale. One fresh row is enough to
	 * return true.
	 */
	public boolean isCategorySavedAndUpToDate(int categoria, int subcategoria, long hora){

		boolean isSaved = false;

		String[] select = {"count(*)"};
		String where = "Categoria=? AND Subcategoria=? AND "+hora+"-Hora_actualizacion<3600000";
		String[] whereargs = {String.valueOf(categoria), String.valueOf(subcategoria)};

		Cursor c = db.query("table_publication", select, where, whereargs, null, null, null);

		if (c!=null){
			// count(*) always yields exactly one row, so moveToFirst succeeds and getInt(0) is the
			// match count.
			c.moveToFirst();

			if (c.getInt(0) > 0){
				isSaved = true;
			} else {
				isSaved = false;
			}
			c.close();
		}

		return isSaved;
	}

    /**
     * Same count without the age condition; it tells whether any, possibly stale, rows exist for
     * the pair.
     */
    public boolean isCategoryInDatabase(int categoria, int subcategoria){

        boolean isSaved = false;

        String[] select = {"count(*)"};
        String where = "Categoria=? AND Subcategoria=?";
        String[] whereargs = {String.valueOf(categoria), String.valueOf(subcategoria)};

        Cursor c = db.query("table_publication", select, where, whereargs, null, null, null);

        if (c!=null){
            c.moveToFirst();

            if (c.getInt(0) > 0){
                isSaved = true;
            } else {
                isSaved = false;
            }
            c.close();
        }

        return isSaved;
    }

	/**
	 * Uses the current time instead of a parameter and counts full rows via getCount. Any
	 * directory row stamped within the last hour makes this true.
	 */
	public boolean isBlogDirectorySavedAndUpToDate(){

		boolean isSaved = false;

        long hora = System.currentTimeMillis();

		String where = hora+"-Hora_actualizacion<3600000";

		Cursor c = db.query("Table_Blogs", null, where, null, null, null, null);

		if (c!=null){

			if (c.getCount() > 0){
				isSaved = true;
			} else {
				isSaved = false;
			}
			c.close();
		}

		return isSaved;
	}

    /**
     * True when Table_Blogs holds any row at all, regardless of age.
     */
    public boolean isBlogDirectoryInDatabase(){

        boolean isSaved = false;

        Cursor c = db.query("Table_Blogs", null, null, null, null, null, null);

        if (c!=null){

            if (c.getCount() > 0){
                isSaved = true;
            } else {
                isSaved = false;
            }
            c.close();
        }

        return isSaved;
    }

	/**
	 * Per-blog freshness: counts posts with this parent_link stamped less than an hour before the
	 * given hora.
	 */
	public boolean isBlogSavedAndUpToDate(String link_blog, long hora){

		boolean isSaved = false;

		String[] select = {"count(*)"};
		String where = "parent_link=? AND "+hora+"-Hora_actualizacion<3600000";
		String[] whereargs = {link_blog};

		Cursor c = db.query("Table_Blog_Post", select, where, whereargs, null, null, null);

		if (c!=null){
			c.moveToFirst();

			if (c.getInt(0) > 0){
				isSaved = true;
			} else {
				isSaved = false;
			}
			c.close();
		}

		return isSaved;
	}

    /**
     * True when any post with this parent_link is stored, regardless of age.
     */
    public boolean isBlogInDatabase(String link_blog){

        boolean isSaved = false;

        String[] select = {"count(*)"};

        String where = "parent_link=?";

        String[] whereargs = {link_blog};

        Cursor c = db.query("Table_Blog_Post", select, where, whereargs, null, null, null);

        if (c!=null){
            c.moveToFirst();

            if (c.getInt(0) > 0){
                isSaved = true;
            } else {
                isSaved = false;
            }
            c.close();
        }

        return isSaved;
    }

    /**
     * True when at least one favorite row has this Link; duplicates from repeated insertFavorito
     * calls also count.
     */
    public boolean isArticleFav(String link) {

        boolean isFav = false;

        String where = "Link=?";
        String[] whereargs = {link};

        Cursor c = db.query("Table_Favoritos", null, where, whereargs, null, null, null);

        if (c != null){

            if (c.getCount() > 0){

                isFav = true;

            } else {

                isFav = false;
            }

            c.close();
        }

        return isFav;
    }

	/**
	 * Uses <= where the other checks use <, so a gallery stamped exactly 3600000 ms ago still
	 * counts as fresh here.
	 */
	public boolean isMultimediaChannelSavedAndUpToDate(String categoria){

		boolean isSaved = false;

		long hora = System.currentTimeMillis();

		String where = "Categoria=? AND "+hora+"-Hora_actualizacion<=3600000";
		String[] whereargs = {categoria};

		Cursor c = db.query("Table_Galerias", null, where, whereargs, null, null, null);

		if (c != null){

			if (c.getCount() > 0){

				isSaved = true;

			} else {

				isSaved = false;
			}

			c.close();
		}

		return isSaved;
	}

	/**
	 * True when any menu row is stamped within the last hour of the current time.
	 */
	public boolean isMenuSavedAndUpdated() {

        long hora = System.currentTimeMillis();

		boolean isSaved = false;

		String where = hora + "-Hora_actualizacion<3600000";

		Cursor c = db.query("Table_Menu", null, where, null, null, null, null);

		if (c != null) {

			if (c.getCount() > 0) {

				isSaved = true;

			} else {

				isSaved = false;
			}

			c.close();
		}

		return isSaved;
	}

    /**
     * True when Table_Menu has any rows, however old.
     */
    public boolean isMenuSaved(){

        boolean isSaved = false;

        Cursor c = db.query("Table_Menu", null, null, null, null, null, null);

        if (c!=null){

            if (c.getCount()>0){

                isSaved = true;
            } else {
                isSaved = false;
            }
            c.close();
        }

        return isSaved;
    }

    /**
     * Requires at least 10 fresh rows outside the "portada" section, not just one. LIKE without
     * wildcards acts as an equality test that ignores ASCII case, so "Portada" rows are excluded
     * too.
     */
    public boolean isHomeSavedAndUpToDate() {

        long hora = System.currentTimeMillis();

        boolean isSaved = false;

        String where = hora+"-Hora_actualizacion<3600000 AND Seccion NOT LIKE ?";

        String[] whereargs = {"portada"};

        Cursor c = db.query("Table_Home", null, where, whereargs, null, null, null);

        if (c!=null){

            // The threshold of 10 means a partly filled home, for example 7 fresh rows, reports
            // false.
            if (c.getCount() >= 10){
                isSaved = true;
            } else {
                isSaved = false;
            }
            c.close();
        }

        return isSaved;
    }

    /**
     * Same 10-row rule as isHomeSavedAndUpToDate, without the age condition.
     */
    public boolean isHomeSaved() {

        boolean isSaved = false;

        String where = "Seccion NOT LIKE ?";

        String[] whereargs = {"portada"};

        Cursor c = db.query("Table_Home", null, where, whereargs, null, null, null);

        if (c!=null){

            if (c.getCount() >= 10){
                isSaved = true;
            } else {
                isSaved = false;
            }
            c.close();
        }

        return isSaved;
    }

    /**
     * True when any channel row is stamped within the last hour.
     */
    public boolean areChannelsSavedAndUpdated(){

        boolean isSaved = false;

        long hora = System.currentTimeMillis();

        String where = hora + "-Hora_actualizacion<3600000";

        Cursor c = db.query("Table_Canales_Multimedia", null, where, null, null, null, null);

        if (c != null){

            if (c.getCount() > 0){

                isSaved = true;
            } else {

                isSaved = false;
            }

            c.close();
        }

        return isSaved;
    }

    /**
     * True when any consultorio row is stamped within the last hour of the current time.
     */
    public boolean isConsultorioSavedAndUpdated(){

        boolean isSaved = false;

        long hora = System.currentTimeMillis();

        String where = hora + "-Hora_actualizacion<3600000";

        Cursor c = db.query("Table_Consultorio", null, where, null, null, null, null);

        if (c != null) {

            if (c.getCount() > 0) {

                isSaved = true;
            } else {

                isSaved = false;
            }

            c.close();
        }

        return isSaved;
    }

    /**
     * True when Table_Consultorio has any rows, regardless of age.
     */
    public boolean isConsultorioSaved(){

        boolean isSaved = false;

        Cursor c = db.query("Table_Consultorio", null, null, null, null, null, null);

        if (c != null) {

            if (c.getCount() > 0) {

                isSaved = true;
            } else {

                isSaved = false;
            }

            c.close();
        }

        return isSaved;
    }

    /**
     * True when any contest row is stamped within the last hour.
     */
    public boolean areConcursosSavedAndUpdated(){

        boolean isSaved = false;

        long hora = System.currentTimeMillis();

        String where = hora + "-Hora_actualizacion<3600000";

        Cursor c = db.query("Table_Concursos", null, where, null, null, null, null);

        if (c != null) {

            if (c.getCount() > 0) {

                isSaved = true;
            } else {

                isSaved = false;
            }

            c.close();
        }

        return isSaved;
    }

    /**
     * True when Table_Concursos has any rows, regardless of age.
     */
    public boolean areConcursosSaved(){

        boolean isSaved = false;

        Cursor c = db.query("Table_Concursos", null, null, null, null, null, null);

        if (c != null) {

            if (c.getCount() > 0) {

                isSaved = true;
            } else {

                isSaved = false;
            }

            c.close();
        }

        return isSaved;
    }
	
	/**
	 * Removes every publication of the pair and returns the number of rows deleted.
	 */
	public int deletePublications(int categoria, int subcategoria) {
		
		String where = "Categoria=? AND Subcategoria=?";
		String[] whereargs = {String.valueOf(categoria), String.valueOf(subcategoria)};
		
		return db.delete("table_publication", where, whereargs);

	}

    /**
     * A where clause of "1" matches every row, so the table is emptied and the call returns the
     * count removed.
     */
    public int deleteBlogDirectories() {

        String where = "1";

        return db.delete("Table_Blogs", where, null);

    }

    /**
     * Removes only the posts of one blog, matched by parent_link.
     */
    public int deleteBlogPosts(String link_blog) {

        String where = "parent_link=?";
        String[] whereargs = {link_blog};

        return db.delete("Table_Blog_Post", where, whereargs);

    }

    /**
     * Removes every favorite row with this Link, including duplicates.
     */
    public int deleteFav(String link_fav) {

        String where = "Link=?";
        String[] whereargs = {link_fav};

        return db.delete("Table_Favoritos", where, whereargs);

    }

    public int deleteCanalesMultimedia() {

        return db.delete("Table_Canales_Multimedia", "1", null);

    }

    /**
     * Keeps the first 50 galleries in getGalerias order and deletes the rest one by one, outside
     * any transaction. For example, with 53 galleries, indices 50, 51 and 52 are deleted. With 50
     * or fewer, nothing happens.
     */
    public void trimTo50Galleries(String canal) {

        List<Galeria> listaGalerias = getGalerias(canal);

        if (listaGalerias.size() > 50) {

            // listaGalerias is an in-memory snapshot, so deleting rows during the loop does not
            // shift the indices being read.
            for (int i=50; i<listaGalerias.size(); i++) {
                Galeria galeria = listaGalerias.get(i);
                deleteGaleria(galeria.getIdUnico(), canal);
            }

        }
    }

	/**
	 * Removes all galleries of one channel and returns the number of rows removed.
	 */
	public int deleteGalerias(String canal) {

		String where = "Categoria=?";
		String[] whereargs = {canal};

		return db.delete("Table_Galerias", where, whereargs);

	}

    /**
     * Used by trimTo50Galleries. Matching on channel as well as _id keeps a gallery with the same
     * id under another channel.
     */
    private int deleteGaleria(String id, String canal) {

        String where = "_id=? AND Categoria=?";
        String[] whereargs = {id, canal};

        return db.delete("Table_Galerias", where, whereargs);

    }

    /**
     * Removes every photo stored under one gallery XML key.
     */
    public int deleteFotos(String galeria) {

        String where = "XML_GALERIA=?";
        String[] whereargs = {galeria};

        return db.delete("Table_Fotos", where, whereargs);

    }

	/**
	 * Empties the menu table; the "1" clause makes delete return the number of rows removed.
	 */
	public int deleteMenu() {

		return db.delete("Table_Menu", "1", null);
	}

    /**
     * Empties the home table, including "portada" rows, which the home checks otherwise ignore.
     */
    public int deleteHome() {

        return db.delete("Table_Home", "1", null);
    }

    public int deleteConsultorio() {

        return db.delete("Table_Consultorio", "1", null);
    }

    public int deleteConcursos() {

        return db.delete("Table_Concursos", "1", null);
    }
}
