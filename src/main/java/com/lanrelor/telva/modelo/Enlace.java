/*
 * Link description item carrying a URL, display text and an integer type, one of the TIPO_ENLACE
 * constants. It extends ObjetoDescripcion so it can sit in description lists, and its Parcel form
 * writes url, texto and tipo in that order.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public class Enlace extends ObjetoDescripcion {

	private static final long serialVersionUID = 2339549629832834552L;
	private final String url;
	private final String texto;
	private final int tipo;

	/**
	 * Plain int constants; the constructor does not check that tipo is one of them.
	 */
	public static class TIPO_ENLACE {
		public static final int ALBUM = 0;
		public static final int NOTICIAS = 1;
		public static final int EXTERNO = 2;
		public static final int BLOGS = 3;
	}

	public Enlace(String url, String texto, int tipo) {
		this.url = url;
		this.texto = texto;
		this.tipo = tipo;
	}

	public String getUrl() {
		return url;
	}

	public String getTexto() {
		return texto;
	}

	public int getTipo() {
		return tipo;
	}
	
	/**
	 * Returns only the URL, so a printed description list shows links as bare URLs.
	 */
	@Override
	public String toString() {
		return getUrl();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(texto);
		dest.writeInt(tipo);
	}
	
	public static final Parcelable.Creator<Enlace> CREATOR
	    = new Parcelable.Creator<Enlace>() {
	        public Enlace createFromParcel(Parcel in) {
	            return new Enlace(in);
	        }
	
	        public Enlace[] newArray(int size) {
	            return new Enlace[size];
	        }
	};
	
	private Enlace(Parcel in) {
		url = in.readString();
		texto = in.readString();
		tipo = in.readInt();
	}
}
