/*
 * Declares a settable from-background flag and a long getter, getHoraPausa.
 */
package com.lanrelor.telva.interfaz;

public interface IBackgroundable {

	boolean isFromBackground();
	
	void setFromBackground(boolean fromBackground);
	
	long getHoraPausa();
	
}
