package com.lanrelor.telva.interfaz;

/**
 * Receives only the photo URL, not a Foto object.
 */
public interface IOnClickFotoZoom {

	//Click sobre una imagen para hacerle zoom
	void onClickFotoZoom(String urlFoto);
	
}
