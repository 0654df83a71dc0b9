package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.BlogPost;

import java.util.List;

/**
 * Passes the full list and the clicked position within it.
 */
public interface IOnClickBlogPostItem {

	//Click en un post de un blog
	void onClickBlogPostItem(List<BlogPost> lista, int index, String nombre);
	
}
