/*
 * Menu tree node with category, subcategory, section type, title, an XML URL, a link URL and a
 * list of child MenuObjects. Children are parceled recursively: writeList writes each child
 * through its own writeToParcel, and the private Parcel constructor rebuilds them with
 * MenuObject's class loader. It is also Java serializable, so the whole subtree travels with it.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuObject implements Parcelable, Serializable {

    private static final long serialVersionUID = -7536188207836524545L;
    
    private final int categoria;
    private final int subcategoria;
    private final int tipoSeccion;
    private final String titulo;
    private final String urlXml;
    private final String urlLink;
    private final List<MenuObject> submenus; 
    
    public MenuObject(int categoria, int subcategoria, int tipoSeccion, String titulo, String url,
    		String urlLink, List<MenuObject> submenus) {
    	this.categoria = categoria;
    	this.subcategoria = subcategoria;
    	this.tipoSeccion = tipoSeccion;
    	this.titulo = titulo;
    	// The url argument is stored as urlXml.
    	this.urlXml = url;
    	this.urlLink = urlLink;
    	this.submenus = submenus;
    }
    
    // Sin subcategoría
    public MenuObject(int categoria, int tipoSeccion, String titulo, String url, 
    		String urlLink, List<MenuObject> submenus) {
    	this.categoria = categoria;
    	// -1 marks the missing subcategory; getSubcategoria returns it and toString prints it.
    	this.subcategoria = -1;
    	this.tipoSeccion = tipoSeccion;
    	this.titulo = titulo;
    	this.urlXml = url;
    	this.urlLink = urlLink;
    	this.submenus = submenus;
    }
    
	public int getCategoria() {
		return categoria;
	}
    
	public int getSubcategoria() {
		return subcategoria;
	}

	public int getTipoSeccion() {
		return tipoSeccion;
	}

	public String getTitulo() {
		return titulo;
	}

	public String getUrlXml() {
		return urlXml;
	}

	public String getUrlLink() {
		return urlLink;
	}

	public List<MenuObject> getSubmenus() {
		return submenus;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor's reads: three ints, three strings, then
		// the child list.
		dest.writeInt(categoria);
		dest.writeInt(subcategoria);
		dest.writeInt(tipoSeccion);
		dest.writeString(titulo);
		dest.writeString(urlXml);
		dest.writeString(urlLink);
		dest.writeList(submenus);
	}
	
	public static final Parcelable.Creator<MenuObject> CREATOR = new Parcelable.Creator<MenuObject>() {
				
		public MenuObject createFromParcel(Parcel in) {
			return new MenuObject(in);
		}

		public MenuObject[] newArray(int size) {
			return new MenuObject[size];
		}
	};
	
	private MenuObject(Parcel in) {
		categoria = in.readInt();
		subcategoria = in.readInt();
		tipoSeccion = in.readInt();
		titulo = in.readString();
		urlXml = in.readString();
		urlLink = in.readString();
		// readList fills this fresh list in place; each child is recreated through CREATOR,
		// recursing into its own submenus.
		submenus = new ArrayList<MenuObject>();
		in.readList(submenus, MenuObject.class.getClassLoader());
	}
	
	/**
	 * E.g. categoria 2 built without subcategory and titled News gives "News (2, -1). XML: "
	 * followed by urlXml, ". LINK: " and urlLink.
	 */
	@Override
	public String toString() {
	    return titulo + " (" + categoria + ", " +
	            subcategoria + "). XML: " + urlXml + ". LINK: " + urlLink;
	}
}
