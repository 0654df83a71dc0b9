package com.lanrelor.telva.interfaz;

/**
 * Single-method callback; title and link come from the clicked blog.
 */
public interface IOnClickBlogItem {

	//Click en el enlace de un blog
	void onClickBlogItem(String title, String link);
	
}
