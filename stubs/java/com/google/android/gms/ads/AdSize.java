/*
 * Stand-in for Google Mobile Ads' AdSize, written from this project's callers. Not the library's
 * code. It only keeps the width and height it is given.
 */
package com.google.android.gms.ads;

public final class AdSize {

	private final int width;
	private final int height;

	/**
	 * Any values pass here; the library's AdSize throws IllegalArgumentException for negative
	 * sizes other than its full-width and auto-height markers.
	 */
	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
