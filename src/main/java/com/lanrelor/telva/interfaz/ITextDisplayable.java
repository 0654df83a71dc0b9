/*
 * Single-method contract: implementers show their text when displayText is called.
 */
package com.lanrelor.telva.interfaz;

public interface ITextDisplayable {

    void displayText();

}
