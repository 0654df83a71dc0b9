/*
 * Plain text description item wrapping one string, parceled as that single string and printed as
 * itself by toString.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public class Texto extends ObjetoDescripcion {

	private static final long serialVersionUID = 2892436848508603443L;
	private final String texto;
	
	public Texto(String texto) {
		this.texto = texto;
	}

	public final String getTexto() {
		return texto;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(texto);
	}
	
	public static final Parcelable.Creator<Texto> CREATOR
	    = new Parcelable.Creator<Texto>() {
	        public Texto createFromParcel(Parcel in) {
	            return new Texto(in);
	        }
	
	        public Texto[] newArray(int size) {
	            return new Texto[size];
	        }
	};
	
	/**
	 * Reads the one string writeToParcel wrote.
	 */
	private Texto(Parcel in) {
		texto = in.readString();
	}
	
	/**
	 * Returns the stored text unchanged, so a description list prints as its text content.
	 */
	@Override
	public String toString() {
		return texto;
	}
}
