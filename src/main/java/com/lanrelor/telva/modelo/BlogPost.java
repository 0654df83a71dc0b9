/*
 * Blog post entry extending Favorito with the owning blog's title, a parent link and an integer
 * guid. Its Parcel form appends these three fields after the superclass fields, and the Parcel
 * constructor reads them back in that order after super(in). Equality compares links only.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BlogPost extends Favorito {

	private static final long serialVersionUID = 685361126207802692L;
	private final String blogTitle;
	private final String parentLink;
	private final int guid;
	
	public BlogPost(String blogTitle, String title, String parentLink, String link,
			String date, List<ObjetoDescripcion> description, int guid) {
		super(title, link, date, description);
		this.blogTitle = blogTitle;
		this.parentLink = parentLink;
		this.guid = guid;
	}

	public String getBlogTitle() {
		return blogTitle;
	}

	public String getParentLink() {
		return parentLink;
	}

	public int getGuid() {
		return guid;
	}
	
	/**
	 * Scans description items in order and stops at the first Imagen or Video, returning the image
	 * source or the video preview; e.g. [Texto, Video, Imagen] yields the video preview. Returns
	 * null when neither kind appears, including on an empty list.
	 */
	public String getFirstImage() {
		for (int i = 0; i < getDescripcion().size(); i++) {
			if (getDescripcion().get(i) instanceof Imagen) {
				return ((Imagen) getDescripcion().get(i)).getSrc();
			} else if (getDescripcion().get(i) instanceof Video) {
				return ((Video) getDescripcion().get(i)).getImagePreview();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Título: " + getTitle() + ", Link: " + getLink();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlogPost && ((BlogPost) o).getLink().equals(getLink());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields go first so Favorito's Parcel constructor can read them before this
		// class's three fields.
		super.writeToParcel(dest, flags);
		dest.writeString(blogTitle);
		dest.writeString(parentLink);
		dest.writeInt(guid);
	}
	
	public static final Parcelable.Creator<BlogPost> CREATOR
	    = new Parcelable.Creator<BlogPost>() {
	        public BlogPost createFromParcel(Parcel in) {
	            return new BlogPost(in);
	        }
	
	        public BlogPost[] newArray(int size) {
	            return new BlogPost[size];
	        }
	};
	
	private BlogPost(Parcel in) {
		super(in);
		blogTitle = in.readString();
		parentLink = in.readString();
		guid = in.readInt();
	}	
}
