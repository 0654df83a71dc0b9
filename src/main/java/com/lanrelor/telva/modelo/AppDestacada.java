/*
 * Immutable holder for one featured app's name, category, image, description, price and url, all
 * strings. It can travel as a Parcel between Android components or be serialized as a Java object.
 * Both forms carry the same six fields.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A featured app, read from the apps JSON and kept in Table_Apps. Both Serializable and
 * Parcelable, like BlogDirectory.
 */
public class AppDestacada implements Serializable, Parcelable {

	/**
	 * A fixed serialVersionUID keeps serialized objects readable while the fields stay compatible.
	 * Changing it makes previously stored objects fail to deserialize.
	 */
	private static final long serialVersionUID = 4116587030921740297L;
	private final String nombre;
	private final String categoria;
	private final String imagen;
	private final String descripcion;
	private final String precio;
	private final String url;

	public AppDestacada(String nombre, String categoria, String imagen,
			String descripcion, String precio, String url) {
		this.nombre = nombre;
		this.categoria = categoria;
		this.imagen = imagen;
		this.descripcion = descripcion;
		this.precio = precio;
		this.url = url;
	}

	public final String getNombre() {
		return nombre;
	}

	public final String getCategoria() {
		return categoria;
	}

	public final String getImagen() {
		return imagen;
	}

	public final String getDescripcion() {
		return descripcion;
	}

	public final String getPrecio() {
		return precio;
	}

	public final String getUrl() {
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the Parcel constructor below exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nombre);
		dest.writeString(categoria);
		dest.writeString(imagen);
		dest.writeString(descripcion);
		dest.writeString(precio);
		dest.writeString(url);
	}

	public static final Parcelable.Creator<AppDestacada> CREATOR
	    = new Parcelable.Creator<AppDestacada>() {
	        public AppDestacada createFromParcel(Parcel in) {
	            return new AppDestacada(in);
	        }

	        public AppDestacada[] newArray(int size) {
	            return new AppDestacada[size];
	        }
	};

	/**
	 * This constructor is reachable only through CREATOR. It reads the six strings in the order
	 * writeToParcel writes them, and any mismatch would silently put values into the wrong fields.
	 */
	private AppDestacada(Parcel in) {
		nombre = in.readString();
		categoria = in.readString();
		imagen = in.readString();
		descripcion = in.readString();
		precio = in.readString();
		url = in.readString();
	}
}
