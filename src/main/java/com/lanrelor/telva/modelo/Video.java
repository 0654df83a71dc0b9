/*
 * Video block of a description list, holding the video url and its preview image url. In Parcel
 * form an int flag comes first, 1 for a YoutubeVideo instance and 0 otherwise. The shared CREATOR
 * rebuilds whichever of the two classes the flag names.
 */
package com.lanrelor.telva.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video block within description lists: the video URL and its preview image URL. Also the
 * base of YoutubeVideo, which has no CREATOR of its own, so the Parcel form carries a flag that
 * tells the two apart.
 */
public class Video extends ObjetoDescripcion {

	private static final long serialVersionUID = 8870915346372160870L;
	private final String urlVideo;
	private final String imagePreview;

	public Video(String urlVideo, String imagePreview) {
		this.urlVideo = urlVideo;
		this.imagePreview = imagePreview;
	}

	public String getUrlVideo() {
		return urlVideo;
	}

	public String getImagePreview() {
		return imagePreview;
	}

	@Override
	public String toString() {
		return urlVideo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The YoutubeVideo flag goes first, then urlVideo and imagePreview; CREATOR reads them in
	 * that order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this instanceof YoutubeVideo ? 1 : 0);
		dest.writeString(urlVideo);
		dest.writeString(imagePreview);
	}

	public static final Parcelable.Creator<Video> CREATOR
	    = new Parcelable.Creator<Video>() {
	        public Video createFromParcel(Parcel in) {
	            // A YoutubeVideo written as 1, url, image comes back as new YoutubeVideo(url,
	            // image). Only these two strings survive the trip, whatever else a subclass
	            // instance holds.
	            boolean youtube = in.readInt() == 1;
	            String url = in.readString();
	            String image = in.readString();
	            return youtube ? new YoutubeVideo(url, image) : new Video(url, image);
	        }

	        public Video[] newArray(int size) {
	            return new Video[size];
	        }
	};
}
