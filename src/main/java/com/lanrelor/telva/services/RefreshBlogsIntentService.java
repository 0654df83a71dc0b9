/*
 * Downloads the blog list, replaces the stored blog directories with it inside one database
 * transaction and broadcasts the new list. Any failure, whether in download, parsing or database
 * work, is logged and reported with a single error action, and the success broadcast is not sent.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.BlogDirectory;
import com.lanrelor.telva.parser.LeerListaBlogs;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class RefreshBlogsIntentService extends IntentService {

	private final LogManager logManager;

	public RefreshBlogsIntentService() {
		super(RefreshBlogsIntentService.class.getName());
		this.logManager = new LogManager(RefreshBlogsIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Shared helper; all database work below goes through this instance.
		GestorDB gestorDB = GestorDB.getInstance(getApplicationContext());
		try {
			// Cargar listado de blogs desde Internet
            List<BlogDirectory> blogDirectories = LeerListaBlogs.parse();

            // Actualizar BBDD
            gestorDB.beginTransaction();
            // Delete and insert run in the same transaction so the table is emptied and refilled
            // as one step.
            try {
                gestorDB.deleteBlogDirectories();
                gestorDB.insertBlogDirectories(blogDirectories);
            } finally {
                // Runs even if delete or insert throws, so the transaction is always ended before
                // the exception reaches the catches below.
                gestorDB.endTransaction();
            }

            // Avisar a la activity de que las entradas se han actualizado
			Intent i = new Intent("com.lanrelor.telva.ACTUALIZACION_BLOGS_FINALIZADA");
            // Copied into an ArrayList because putParcelableArrayListExtra accepts only that type.
            ArrayList<BlogDirectory> listaBlogs = new ArrayList<>(blogDirectories);
            // Receivers must read the list with the BlogDirectory class name as the key.
            i.putParcelableArrayListExtra(BlogDirectory.class.getName(), listaBlogs);
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(i);
		} catch (SAXException e) {
			logManager.error("SAXException actualizando lista de blogs: " + e.getMessage());
			// Notificamos el error
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_BLOGS"));
		} catch (IOException e) {
			logManager.error("IOException actualizando lista de blogs: " + e.getMessage());
			// Notificamos el error
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_BLOGS"));
		} catch (Exception e) {
			// The last catch covers runtime failures, including those from the database, so the
			// error action is sent for them too.
			logManager.error("Exception actualizando lista de blogs: " + e.getMessage());
			// Notificamos el error
			LocalBroadcastManager.getInstance(getApplicationContext()).
			sendBroadcast(new Intent("com.lanrelor.telva.ERROR_ACTUALIZANDO_BLOGS"));
		}
	}

}
