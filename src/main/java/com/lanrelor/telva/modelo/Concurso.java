/*
 * Immutable contest record with title, link, an Imagen, a list of description items, bases text, a
 * date string and an integer code. It travels both through Java serialization and as an Android
 * Parcel, and writeToParcel and the private Parcel constructor must keep one field order.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Concurso implements Parcelable, Serializable {

	private static final long serialVersionUID = 6543123478949681657L;
	private final String title;
	private final String link;
	private final Imagen imagen;
	private final List<ObjetoDescripcion> descripcion;
	private final String bases;
	private final String fecha;
	private final int codigo;

	public Concurso(String title, String link, Imagen imagen, List<ObjetoDescripcion> descripcion, 
			String bases, String fecha, int codigo) {
		this.title = title;
		this.link = link;
		this.imagen = imagen;
		this.descripcion = descripcion;
		this.bases = bases;
		this.fecha = fecha;
		this.codigo = codigo;
	}

	public final String getTitle() {
		return title;
	}

	public final String getLink() {
		return link;
	}

	public final Imagen getImagen() {
		return imagen;
	}

	public final List<ObjetoDescripcion> getDescripcion() {
		return descripcion;
	}

	public final String getBases() {
		return bases;
	}

	public final String getFecha() {
		return fecha;
	}
	
	public final int getCodigo() {
		return codigo;
	}

	@Override
	public String toString() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		// writeParcelable also records the Imagen's class name, so readParcelable can recreate it
		// with Imagen's class loader.
		dest.writeParcelable(imagen, flags);
		// writeList writes each element through writeValue, which records the element's type
		// alongside its data.
		dest.writeList(descripcion);
		dest.writeString(bases);
		dest.writeString(fecha);
		dest.writeInt(codigo);
	}
	
	public static final Parcelable.Creator<Concurso> CREATOR
	    = new Parcelable.Creator<Concurso>() {
	        public Concurso createFromParcel(Parcel in) {
	            return new Concurso(in);
	        }
	
	        public Concurso[] newArray(int size) {
	            return new Concurso[size];
	        }
	};
	
	private Concurso(Parcel in) {
		title = in.readString();
		link = in.readString();
		imagen = in.readParcelable(Imagen.class.getClassLoader());
		// readList appends into an existing list, so a fresh ArrayList is created first; the
		// rebuilt list is an ArrayList whatever list type was passed to the public constructor.
		descripcion = new ArrayList<ObjetoDescripcion>();
		in.readList(descripcion, ObjetoDescripcion.class.getClassLoader());
		bases = in.readString();
		fecha = in.readString();
		codigo = in.readInt();
	}
}
