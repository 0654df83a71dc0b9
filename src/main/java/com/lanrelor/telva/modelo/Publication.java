/*
 * News publication extending Favorito with an author and media metadata: description, title, image
 * and video URLs, width, height, type and thumbnail. Its Parcel form writes the Favorito fields
 * first via super, then these nine fields, and the protected Parcel constructor reads them back in
 * the same order.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;

import java.util.List;

public class Publication extends Favorito {

    private static final long serialVersionUID = 8107175729374982111L;
    private final String author;
    private final String mediaDescription;
    private final String mediaTitle;
    private final String mediaUrlImagen;
    private final String mediaUrlVideo;
    private int mediaWidth = 0;
    private int mediaHeight = 0;
    private final String mediaType;
    private final String mediaThumbnail;

    /**
     * Parameter order differs from field order: date comes after author, media_desc is stored as
     * mediaDescription and thumbnail as mediaThumbnail.
     */
    public Publication(String title, String link, String author, String date,
                       List<ObjetoDescripcion> description,
                       String media_desc, String mediaTitle,
                       String mediaUrlImagen, String mediaUrlVideo,
                       int mediaWidth, int mediaHeight, String mediaType,
                       String thumbnail) {
        // date is handed to Favorito as the publication date and description as its description
        // list.
        super(title, link, date, description);
        this.author = author;
        this.mediaDescription = media_desc;
        this.mediaTitle = mediaTitle;
        this.mediaUrlImagen = mediaUrlImagen;
        this.mediaUrlVideo = mediaUrlVideo;
        this.mediaWidth = mediaWidth;
        this.mediaHeight = mediaHeight;
        this.mediaType = mediaType;
        this.mediaThumbnail = thumbnail;
    }

    @Override
    public String toString() {
        return getTitle();
    }

    public String getAuthor() {
        return author;
    }

    public String getMediaDescription() {
        return mediaDescription;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public String getMediaUrlImagen() {
        return mediaUrlImagen;
    }

    public String getMediaUrlVideo() {
        return mediaUrlVideo;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaThumbnail() {
        return mediaThumbnail;
    }

    /**
     * Equality and the hash use links only, so two publications with the same link are equal.
     */
    @Override
    public boolean equals(Object o) {
        // Calls equals on this object's link, so a null link here throws NullPointerException,
        // while a null link on o just yields false.
        return o instanceof Publication
                && ((Publication) o).getLink().equals(getLink());
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal links give equal hashes, so a HashSet keeps only one of two
        // publications sharing a link.
        return getLink().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(author);
        dest.writeString(mediaDescription);
        dest.writeString(mediaTitle);
        dest.writeString(mediaUrlImagen);
        dest.writeString(mediaUrlVideo);
        // Width and height go as ints between the string fields; the Parcel constructor must read
        // ints at the same positions.
        dest.writeInt(mediaWidth);
        dest.writeInt(mediaHeight);
        dest.writeString(mediaType);
        dest.writeString(mediaThumbnail);
    }

    public static final Creator<Publication> CREATOR = new Creator<Publication>() {

        public Publication createFromParcel(Parcel in) {
            return new Publication(in);
        }

        public Publication[] newArray(int size) {
            return new Publication[size];
        }
    };

    /**
     * Subclasses can chain through this; super(in) runs first because Favorito's four fields lead
     * the parcel.
     */
    protected Publication(Parcel in) {
        super(in);
        author = in.readString();
        mediaDescription = in.readString();
        mediaTitle = in.readString();
        mediaUrlImagen = in.readString();
        mediaUrlVideo = in.readString();
        mediaWidth = in.readInt();
        mediaHeight = in.readInt();
        mediaType = in.readString();
        mediaThumbnail = in.readString();

    }
}
