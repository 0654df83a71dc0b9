package com.lanrelor.telva.interfaz;

/**
 * itemId identifies which panel entry received the click.
 */
public interface IOnClickOptionPanel {
	
	// Click sobre un elemento del panel
	void onClickOptionPanel(int itemId);
	
}
