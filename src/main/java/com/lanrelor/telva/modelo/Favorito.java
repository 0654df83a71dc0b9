/*
 * Base favorite item: title, link, publication date string and a list of description items, all
 * final. BlogPost and Publication extend it and chain its Parcel writing and reading, so its field
 * order is the prefix of theirs.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Favorito implements Parcelable, Serializable {

	private static final long serialVersionUID = 8405828741027327428L;
    private final String title;
    private final String link;
    private final String fechaPublicacion;
    private final List<ObjetoDescripcion> descripcion;

    /**
     * The fecha parameter is stored as fechaPublicacion.
     */
    public Favorito(String title, String link, String fecha, List<ObjetoDescripcion> descripcion) {
    	this.title = title;
    	this.link = link;
    	this.fechaPublicacion = fecha;
    	this.descripcion = descripcion;
    }

	public final String getTitle() {
		return title;
	}

	public final String getLink() {
		return link;
	}

	public final String getFechaPublicacion() {
		return fechaPublicacion;
	}

	public final List<ObjetoDescripcion> getDescripcion() {
		return descripcion;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(fechaPublicacion);
		// Description items follow the three strings; readList in the Parcel constructor expects
		// them last.
		dest.writeList(descripcion);
	}
	
	public static final Parcelable.Creator<Favorito> CREATOR
	    = new Parcelable.Creator<Favorito>() {
	        public Favorito createFromParcel(Parcel in) {
	            return new Favorito(in);
	        }
	
	        public Favorito[] newArray(int size) {
	            return new Favorito[size];
	        }
	};

	/**
	 * Subclasses chain through this with super(in); it reads exactly the four fields writeToParcel
	 * wrote, leaving the parcel positioned at the subclass fields.
	 */
	public Favorito(Parcel in) {
		title = in.readString();
		link = in.readString();
		fechaPublicacion = in.readString();
		descripcion = new ArrayList<ObjetoDescripcion>();
		in.readList(descripcion, ObjetoDescripcion.class.getClassLoader());
	}  
}
