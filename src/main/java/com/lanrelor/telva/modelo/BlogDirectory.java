/*
 * Immutable blog directory entry holding six strings, transferable both by Java serialization and
 * as an Android Parcel. writeToParcel and the private Parcel constructor handle the fields in one
 * order, title, link, urlWeb, author, lastPost, urlFoto, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BlogDirectory implements Serializable, Parcelable {

	private static final long serialVersionUID = -3472003865795174458L;
	private final String title;
	private final String link;
	private final String urlWeb;
	private final String author;
	private final String lastPost;
	private final String urlFoto;
	
	/**
	 * The autor argument is stored as author and url as urlFoto.
	 */
	public BlogDirectory(String title, String link, String urlWeb,
			String autor, String lastPost, String url) {
		this.title = title;
		this.link = link;
		this.urlWeb = urlWeb;
		this.author = autor;
		this.lastPost = lastPost;
		this.urlFoto = url;
	}
	
	/**
	 * Trims on every read while the stored and parceled value stays untrimmed; a null author makes
	 * this throw NullPointerException.
	 */
	public final String getAuthor() {
		return author.trim();
	}

	public final String getLastPost() {
		return lastPost;
	}

	public final String getLink() {
		return link;
	}

	public final String getUrlWeb() {
		return urlWeb;
	}

	public final String getTitle() {
		return title;
	}
	
	public final String getUrlFoto() {
		return urlFoto;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(urlWeb);
		dest.writeString(author);
		dest.writeString(lastPost);
		dest.writeString(urlFoto);
	}
	
	public static final Parcelable.Creator<BlogDirectory> CREATOR
	    = new Parcelable.Creator<BlogDirectory>() {
	        public BlogDirectory createFromParcel(Parcel in) {
	            return new BlogDirectory(in);
	        }
	
	        public BlogDirectory[] newArray(int size) {
	            return new BlogDirectory[size];
	        }
	};
	
	/**
	 * Reads must follow writeToParcel's order exactly, or fields receive each other's values.
	 */
	private BlogDirectory(Parcel in) {
		title = in.readString();
		link = in.readString();
		urlWeb = in.readString();
		author = in.readString();
		lastPost = in.readString();
		urlFoto = in.readString();
	}
}
