/*
 * Galeria subclass that carries one extra urlVideo string. Its parcel layout is the nine base
 * fields followed by urlVideo: super.writeToParcel then one writeString when writing, and
 * super(in) then one readString when reading.
 */
package com.lanrelor.telva.modelo.multimedia;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GaleriaVideo extends Galeria implements Serializable, Parcelable {

    private static final long serialVersionUID = -749356825297063917L;

    private final String urlVideo;
    
    /**
     * urlVideo comes before enlace in the parameter list, even though enlace is stored by the base
     * class and urlVideo is stored here.
     */
    public GaleriaVideo(String idUnico, String categoria, String titulo,
            String texto, String autor, String fecha, String imagen,
            String thumbnail, String urlVideo, String enlace) {
        super(idUnico, categoria, titulo, texto, autor, fecha, imagen, thumbnail, enlace);
        this.urlVideo = urlVideo;
    }

    public String getUrlVideo() {
        return this.urlVideo;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.urlVideo);
    }
    
    /**
     * Declared in this class so that unparceling by class name yields a GaleriaVideo that keeps
     * urlVideo, rather than a base Galeria.
     */
    public static final Parcelable.Creator<GaleriaVideo> CREATOR =
            new Parcelable.Creator<GaleriaVideo>() {
        
        @Override
        public GaleriaVideo createFromParcel(Parcel source) {
            return new GaleriaVideo(source);
        }

        @Override
        public GaleriaVideo[] newArray(int size) {
            return new GaleriaVideo[size];
        }
        
    };

    private GaleriaVideo(Parcel in) {
        super(in);
        this.urlVideo = in.readString();
    }

}
