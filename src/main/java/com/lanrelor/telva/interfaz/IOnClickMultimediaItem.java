package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.multimedia.Galeria;

/**
 * Single-method callback that receives the clicked Galeria as is.
 */
public interface IOnClickMultimediaItem {

	//Click en la galería multimedia
	void onClickMultimediaItem(Galeria galeria);
	
}
