/*
 * Image block of a description list that holds one string, src. It parcels just that string, and
 * toString returns src, so the block prints as its url.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image block within description lists; src is the image URL.
 */
public class Imagen extends ObjetoDescripcion {

	private static final long serialVersionUID = -2145726386010947161L;
	private final String src;

	public Imagen(String src) {
		this.src = src;
	}

	public String getSrc() {
		return src;
	}

	@Override
	public String toString() {
		return src;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(src);
	}

	public static final Parcelable.Creator<Imagen> CREATOR
	    = new Parcelable.Creator<Imagen>() {
	        public Imagen createFromParcel(Parcel in) {
	            // CREATOR rebuilds the block through the public constructor from the single string
	            // that writeToParcel writes.
	            return new Imagen(in.readString());
	        }

	        public Imagen[] newArray(int size) {
	            return new Imagen[size];
	        }
	};
}
