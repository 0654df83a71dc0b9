/*
 * Immutable value of four strings (title, blog name, link, image) that can travel between Android
 * components by Java serialization or as a Parcelable. The CREATOR rebuilds instances through the
 * private Parcel constructor, which must read the fields in the same order writeToParcel writes
 * them.
 */
package com.lanrelor.telva.modelo.home;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BlogHome implements Parcelable, Serializable {

    /**
     * Kept fixed so that already serialized instances stay readable; changing it makes older
     * serialized data fail to deserialize.
     */
    private static final long serialVersionUID = -1594784536952541789L;
    
    private final String title;
    private final String blogName;
    private final String link;
    private final String imagen;
    
    public BlogHome(String title, String blogName, String link, String imagen) {
        this.title = title;
        this.blogName = blogName;
        this.link = link;
        this.imagen = imagen;
    }
    
    public String getTitle() {
        return this.title;
    }

    public String getBlogName() {
        return this.blogName;
    }

    public String getLink() {
        return this.link;
    }

    public String getImagen() {
        return this.imagen;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.blogName);
        dest.writeString(this.link);
        dest.writeString(this.imagen);
    }
    
    public static final Parcelable.Creator<BlogHome> CREATOR =
            new Parcelable.Creator<BlogHome>() {
        
        @Override
        public BlogHome createFromParcel(Parcel source) {
            return new BlogHome(source);
        }

        @Override
        public BlogHome[] newArray(int size) {
            return new BlogHome[size];
        }
    };
    
    /**
     * Reads title, blogName, link and imagen in write order. All four are strings, so swapping two
     * reads would compile but fill the wrong fields.
     */
    private BlogHome(Parcel in) {
        this.title = in.readString();
        this.blogName = in.readString();
        this.link = in.readString();
        this.imagen = in.readString();
    }
}
