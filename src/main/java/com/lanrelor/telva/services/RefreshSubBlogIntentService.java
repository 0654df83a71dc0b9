/*
 * Refreshes the blog posts of one subblog, named by the xml extra, and announces the result
 * locally. LeerArticulosBlogs parses the posts, and GestorDB then deletes the posts tied to that
 * xml and inserts the new ones inside one transaction. A local broadcast carries the parsed posts;
 * any exception is logged and answered with a bare error broadcast. The IntentService worker
 * thread handles requests one after another.
 */
package com.lanrelor.telva.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.parser.LeerArticulosBlogs;
import com.lanrelor.utils.logmanager.LogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class RefreshSubBlogIntentService extends IntentService {

    private final LogManager logManager = new LogManager(RefreshSubBlogIntentService.class.getName());

    public RefreshSubBlogIntentService() {
		super(RefreshSubBlogIntentService.class.getName());
    }

	@Override
	protected void onHandleIntent(Intent intent) {

		// The same string is the parser input and the key for deleteBlogPosts, so only that
		// subblog's earlier posts are replaced.
		String xml = intent.getStringExtra("xml");

		// The service itself is passed as the context here, where the other refresh services pass
		// getApplicationContext().
		GestorDB gestorDB = GestorDB.getInstance(this);
		try {
			
			List<BlogPost> blogPosts = LeerArticulosBlogs
					.parse(xml);
			gestorDB.beginTransaction();
			try {
				gestorDB.deleteBlogPosts(xml);
				gestorDB.insertBlogPosts(blogPosts);
			} finally {
				gestorDB.endTransaction();
			}

			ArrayList<BlogPost> listaArticulos = new ArrayList<BlogPost>(
					blogPosts);
			// The action has no per-request suffix, so any listener registered for it receives the
			// result of every subblog refresh.
			Intent i = new Intent("com.lanrelor.telva.ACTUALIZACION_SUBBLOG_FINALIZADA");
			i.putParcelableArrayListExtra(BlogPost.class.getName(), listaArticulos);
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			
		} catch (SAXException e) {
            // The message includes the xml value, so the log shows which subblog failed.
            logManager.error("SAXException updating " + xml + ":"
				+ e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
					"com.lanrelor.telva.ERROR_ACTUALIZANDO_SUBBLOG"));
		} catch (IOException e) {
            logManager.error("IOException updating " + xml + ":"
				+ e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
					"com.lanrelor.telva.ERROR_ACTUALIZANDO_SUBBLOG"));
		} catch (Exception e) {
            logManager.error("Exception updating " + xml + ": "
				+ e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
					"com.lanrelor.telva.ERROR_ACTUALIZANDO_SUBBLOG"));
		}

	}

}
