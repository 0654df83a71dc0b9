/*
 * Video subtype adding only a toString that prints the video URL and preview image.
 */
package com.lanrelor.telva.modelo;

public class YoutubeVideo extends Video {

	private static final long serialVersionUID = 5215047411404893588L;

	public YoutubeVideo(String url, String image) {
		super(url, image);
	}

	@Override
	public String toString() {
		return "URL: " + super.getUrlVideo() + " IMAGEN: " + super.getImagePreview();
	}	
}
