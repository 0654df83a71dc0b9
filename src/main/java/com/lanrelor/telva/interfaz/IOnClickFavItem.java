/*
 * Callback receiving a list of Favorito items and the clicked item's index.
 */
package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.Favorito;

import java.util.List;

public interface IOnClickFavItem {

	//Click sobre un favorito
	void onClickFavItem(List<Favorito> lista, int index);
	
}
