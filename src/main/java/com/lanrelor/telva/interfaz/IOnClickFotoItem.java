package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.multimedia.Foto;

import java.util.List;

/**
 * url is passed alongside lista and index, the clicked position.
 */
public interface IOnClickFotoItem {

	//Click sobre una foto de la galería
	void onClickFotoItem(List<Foto> lista, int index, String url);
	
}
