/*
 * Declares a changed flag that implementers expose through a getter and setter.
 */
package com.lanrelor.telva.interfaz;

public interface IFragmentChangeable {

	boolean hasChanged();
	
	void setChanged(boolean changed);
	
}
