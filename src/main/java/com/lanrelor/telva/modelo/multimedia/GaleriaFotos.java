/*
 * Galeria subclass that carries one extra xml string. Its parcel layout is the nine base fields
 * followed by xml: super.writeToParcel plus one writeString when writing, and super(in) plus one
 * readString when reading.
 */
package com.lanrelor.telva.modelo.multimedia;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GaleriaFotos extends Galeria implements Serializable, Parcelable {

    private static final long serialVersionUID = 4386251602099543566L;

    private final String xml;
    
    /**
     * Argument order differs from storage: xml comes before enlace here, while the super call
     * passes enlace last among the base fields.
     */
    public GaleriaFotos(String idUnico, String categoria, String titulo,
            String texto, String autor, String fecha, String imagen,
            String thumbnail, String xml, String enlace) {
        super(idUnico, categoria, titulo, texto, autor, fecha, imagen, thumbnail, enlace);
        this.xml = xml;
    }

    public String getXml() {
        return this.xml;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.xml);
    }
    
    public static final Parcelable.Creator<GaleriaFotos> CREATOR =
            new Parcelable.Creator<GaleriaFotos>() {
        
        @Override
        public GaleriaFotos createFromParcel(Parcel source) {
            return new GaleriaFotos(source);
        }

        @Override
        public GaleriaFotos[] newArray(int size) {
            return new GaleriaFotos[size];
        }
        
    };

    /**
     * super(in) must consume all nine base strings before xml is read, matching the write order.
     */
    private GaleriaFotos(Parcel in) {
        super(in);
        this.xml = in.readString();
    }
}
