/*
 * Named channel that pairs a display name with an XML string and can be passed by serialization or
 * Parcel. The name is used only by getNombre and toString. The XML string is the channel's
 * identity in equals and hashCode, so sets and map keys treat channels with equal XML as one
 * entry.
 */
package com.lanrelor.telva.modelo.multimedia;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Canal implements Serializable, Parcelable {

    private static final long serialVersionUID = -4069664762184261486L;
    
    private final String nombre;
    private final String xml;

    public Canal(String nombre, String xml) {
        this.nombre = nombre;
        this.xml = xml;
    }

    /**
     * Devuelve el nombre
     * @return Nombre
     */
    public final String getNombre() {
        return this.nombre;
    }

    /**
     * Devuelve el XMl del canal
     * @return XML
     */
    public final String getXml() {
        return this.xml;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written before the XML, and the private Parcel constructor reads them back
        // in that same order.
        dest.writeString(this.nombre);
        dest.writeString(this.xml);
    }
    
    public static final Parcelable.Creator<Canal> CREATOR =
            new Parcelable.Creator<Canal>() {
        
        @Override
        public Canal createFromParcel(Parcel source) {
            return new Canal(source);
        }

        @Override
        public Canal[] newArray(int size) {
            return new Canal[size];
        }
    };
    
    private Canal(Parcel in) {
        this.nombre = in.readString();
        this.xml = in.readString();
    }

    /**
     * Equality and the hash depend only on xml. Two channels with different names but the same
     * XML compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Canal && ((Canal) o).getXml().equals(this.xml);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal channels always share a hash code.
        return this.xml.hashCode();
    }

    @Override
    public String toString() {
        return this.nombre;
    }
    
    
}
