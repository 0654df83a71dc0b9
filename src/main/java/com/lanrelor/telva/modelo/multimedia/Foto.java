/*
 * Immutable photo record of seven strings and two ints (ancho, alto) that can travel between
 * Android components by Java serialization or as a Parcelable. writeToParcel and the private
 * Parcel constructor walk all nine fields in one fixed order, with the two ints placed between
 * imagen and antetitulo. CREATOR turns a parcel back into a Foto through that constructor.
 * toString builds a four-line text from a subset of the fields.
 */
package com.lanrelor.telva.modelo.multimedia;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Foto implements Serializable, Parcelable {

    private static final long serialVersionUID = 297568363036642929L;
    
    private final String xmlGaleria;
    private final String thumbnail;
    private final String imagen;
    private final int ancho;
    private final int alto;
    
    private final String antetitulo;
    private final String titulo;
    private final String firmaFoto;
    private final String texto;

    public Foto(String xmlGaleria, String thumbnail, String imagen, int ancho,
            int alto, String antetitulo, String titulo, String firmaFoto,
            String texto) {
        super();
        this.xmlGaleria = xmlGaleria;
        this.thumbnail = thumbnail;
        this.imagen = imagen;
        this.ancho = ancho;
        this.alto = alto;
        this.antetitulo = antetitulo;
        this.titulo = titulo;
        this.firmaFoto = firmaFoto;
        this.texto = texto;
    }
    
    public String getXmlGaleria() {
        return this.xmlGaleria;
    }
    
    public String getThumbnail() {
        return this.thumbnail;
    }
    
    public String getImagen() {
        return this.imagen;
    }

    public int getAncho() {
        return this.ancho;
    }

    public int getAlto() {
        return this.alto;
    }

    public String getAntetitulo() {
        return this.antetitulo;
    }

    public String getTitulo() {
        return this.titulo;
    }

    public String getFirmaFoto() {
        return this.firmaFoto;
    }

    public String getTexto() {
        return this.texto;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.xmlGaleria);
        dest.writeString(this.thumbnail);
        dest.writeString(this.imagen);
        // The ints use writeInt rather than writeString, so the constructor must call readInt at
        // exactly these two positions or every later field is misread.
        dest.writeInt(this.ancho);
        dest.writeInt(this.alto);
        dest.writeString(this.antetitulo);
        dest.writeString(this.titulo);
        dest.writeString(this.firmaFoto);
        dest.writeString(this.texto);
    }
    
    /**
     * Mirrors writeToParcel field for field. With seven string fields, a reorder would compile and
     * run but place text in the wrong fields.
     */
    private Foto(Parcel in) {
        this.xmlGaleria = in.readString();
        this.thumbnail = in.readString();
        this.imagen = in.readString();
        this.ancho = in.readInt();
        this.alto = in.readInt();
        this.antetitulo = in.readString();
        this.titulo = in.readString();
        this.firmaFoto = in.readString();
        this.texto = in.readString();
    }
    
    public static final Parcelable.Creator<Foto> CREATOR =
            new Parcelable.Creator<Foto>() {
        
        @Override
        public Foto createFromParcel(Parcel source) {
            return new Foto(source);
        }

        @Override
        public Foto[] newArray(int size) {
            return new Foto[size];
        }
    };
    
    @Override
    public String toString() {
        // Includes only imagen, antetitulo, titulo and texto; xmlGaleria, thumbnail, both
        // dimensions and firmaFoto are left out. A null field appears as "null" through
        // concatenation.
        String salida = "";
        
        salida += "SRC: " + this.imagen;
        salida += "\nAntetítulo: " + this.antetitulo;
        salida += "\nTítulo: " + this.titulo;
        salida += "\nTexto: " + this.texto;
        
        return salida;
    }
}
