package com.lanrelor.telva.interfaz;

import com.lanrelor.telva.modelo.MenuObject;

/**
 * Menu click callback; the MenuObject carries its section and URLs.
 */
public interface IOnClickMenuItem {
	
	// Click sobre un elemento del menú
	void onClickMenuItem(MenuObject menu);
	
}
