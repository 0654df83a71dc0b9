/*
 * Immutable gallery record of nine strings, used as the base for the GaleriaFotos and GaleriaVideo
 * subclasses in this package. Instances travel by Java serialization or as Parcelables.
 * writeToParcel writes the nine fields in declaration order, and the Parcel constructor reads them
 * back in the same order. Subclasses extend the parcel by calling super.writeToParcel and then
 * appending their own field, and they read it back by calling this Parcel constructor first. The
 * base layout therefore fixes the start of every subclass parcel.
 */
package com.lanrelor.telva.modelo.multimedia;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Galeria implements Serializable, Parcelable {

    private static final long serialVersionUID = 5962275700392570345L;
    
    private final String idUnico;
    private final String categoria;
    private final String titulo;
    private final String texto;
    private final String autor;
    private final String fecha;
    private final String imagen;
    private final String thumbnail;
    private final String enlace;

    public Galeria(String idUnico, String categoria, String titulo,
            String texto, String autor, String fecha, String imagen,
            String thumbnail, String enlace) {
        this.idUnico = idUnico;
        this.categoria = categoria;
        this.titulo = titulo;
        this.texto = texto;
        this.autor = autor;
        this.fecha = fecha;
        this.imagen = imagen;
        this.thumbnail = thumbnail;
        this.enlace = enlace;
    }
    
    public String getIdUnico() {
        return this.idUnico;
    }

    public String getCategoria() {
        return this.categoria;
    }

    public String getTitulo() {
        return this.titulo;
    }

    public String getTexto() {
        return this.texto;
    }

    public String getAutor() {
        return this.autor;
    }

    public String getFecha() {
        return this.fecha;
    }
    
    public String getImagen() {
        return this.imagen;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public String getEnlace() {
        return this.enlace;
    }
    /**
     * Returns just the title; the other eight fields are not part of the text.
     */
    @Override
    public String toString() {
        return getTitulo();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.idUnico);
        dest.writeString(this.categoria);
        dest.writeString(this.titulo);
        dest.writeString(this.texto);
        dest.writeString(this.autor);
        dest.writeString(this.fecha);
        dest.writeString(this.imagen);
        dest.writeString(this.thumbnail);
        dest.writeString(this.enlace);
    }
    
    /**
     * Rebuilds a plain Galeria. Each subclass declares its own CREATOR so that its parcels are
     * rebuilt with the extra field.
     */
    public static final Parcelable.Creator<Galeria> CREATOR =
            new Parcelable.Creator<Galeria>() {
        
        @Override
        public Galeria createFromParcel(Parcel source) {
            return new Galeria(source);
        }

        @Override
        public Galeria[] newArray(int size) {
            return new Galeria[size];
        }
        
    };

    /**
     * Reads the fields in the order writeToParcel writes them. GaleriaFotos and GaleriaVideo call
     * it through super(in) before reading their own trailing string.
     */
    public Galeria(Parcel in) {
        this.idUnico = in.readString();
        this.categoria = in.readString();
        this.titulo = in.readString();
        this.texto = in.readString();
        this.autor = in.readString();
        this.fecha = in.readString();
        this.imagen = in.readString();
        this.thumbnail = in.readString();
        this.enlace = in.readString();
    }
}
