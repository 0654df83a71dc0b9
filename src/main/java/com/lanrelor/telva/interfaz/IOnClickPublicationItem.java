package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.home.PublicationCarrusel;

import java.util.List;

/**
 * Two callbacks, for publication lists and carousel lists, each with the clicked index.
 */
public interface IOnClickPublicationItem {

	//Click sobre una noticia
	void onClickPublicationItem(List<Publication> lista, int index, String nombre);
	
	//Click sobre un elemento del carrusel
	void onClickCarruselItem(List<PublicationCarrusel> lista, int index, String nombre);
	
}
