package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.Publication;

/**
 * Both the clicked position and the Publication itself are passed.
 */
public interface IOnClickHomeItem {
	
	// Click sobre un elemento de la lista de portada
	void onClickHomeItem(int index, Publication publication);
	
}
