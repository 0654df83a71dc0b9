/*
 * Adds one carousel image string to a Publication and keeps parceling and toString consistent with
 * the parent. The parent's data is always written and read first, and imagenCarrusel is appended
 * last. Its position in the parcel therefore depends on everything Publication writes.
 */
package com.lanrelor.telva.modelo.home;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanrelor.telva.modelo.ObjetoDescripcion;
import com.lanrelor.telva.modelo.Publication;

import java.util.List;

public class PublicationCarrusel extends Publication {

    private static final long serialVersionUID = 1532456125849786654L;
    
    private final String imagenCarrusel;
    
    
    public PublicationCarrusel(String title, String link, String creator,
            String pubDate, List<ObjetoDescripcion> description,
            String mediaDescription, String mediaTitle, String mediaContentUrl,
            String mediaContentUrlVideo, int mediaContentWidth,
            int mediaContentHeight, String mediaContentType, String mediaThumbnailUrl,
            String imagenCarrusel) {
        super(title, link, creator, pubDate, description, mediaDescription,
                mediaTitle, mediaContentUrl, mediaContentUrlVideo,
                mediaContentWidth, mediaContentHeight, mediaContentType,
                mediaThumbnailUrl);
        
        this.imagenCarrusel = imagenCarrusel;
    }
    
    
    public String getImagenCarrusel() {
        return this.imagenCarrusel;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must come before the carousel image, because the private Parcel constructor reads the
        // parent's part through super(in) and only then reads the trailing string.
        super.writeToParcel(dest, flags);
        
        dest.writeString(this.imagenCarrusel);
    }
    
    /**
     * Android looks up the static CREATOR of the concrete class named in the parcel, so this field
     * is what rebuilds a PublicationCarrusel together with its extra string.
     */
    public static final Parcelable.Creator<PublicationCarrusel> CREATOR =
            new Parcelable.Creator<PublicationCarrusel>() {
        
        @Override
        public PublicationCarrusel createFromParcel(Parcel source) {
            return new PublicationCarrusel(source);
        }

        @Override
        public PublicationCarrusel[] newArray(int size) {
            return new PublicationCarrusel[size];
        }
    };
    
    private PublicationCarrusel(Parcel in) {
        super(in);
        this.imagenCarrusel = in.readString();
    }
    
    @Override
    public String toString() {
        // Appends one line after the parent's text. A null image prints as "null" because string
        // concatenation does so.
        String texto = super.toString();
        
        texto += "\nImagen Carrusel: " + this.imagenCarrusel;
        
        return texto;
    }
}
