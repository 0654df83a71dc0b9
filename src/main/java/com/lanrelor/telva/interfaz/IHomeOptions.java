package com.lanrelor.telva.interfaz;

public interface IHomeOptions {

	// Refrescar la pantalla principal
	void refreshHomeScreen();
	
	void hideSplashScreen();
	
	/**
	 * Parameter hide selects whether the detail options button is hidden.
	 */
	void hideDetailOptionsButton(boolean hide);
	
}
