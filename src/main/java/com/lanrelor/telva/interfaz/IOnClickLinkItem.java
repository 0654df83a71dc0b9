/*
 * Groups the blog, blog post, external link, multimedia gallery and publication click callbacks,
 * so one implementer handles every link kind through a single listener.
 */
package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.multimedia.Galeria;

import java.util.List;

public interface IOnClickLinkItem {

	void onClickBlogItem(String title, String link);

	void onClickBlogPostItem(List<BlogPost> lista, int index, String nombre);

	//Cuando se hace click sobre un enlace externo
	void onClickLinkItem(String url);

	void onClickMultimediaItem(Galeria galeria);

	/**
	 * Receives the whole list plus the clicked position within it.
	 */
	void onClickPublicationItem(List<Publication> lista, int index, String nombre);
	
}
