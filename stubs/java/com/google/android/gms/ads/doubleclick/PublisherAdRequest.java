/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest and its Builder, written from this project's
 * callers. Not the library's code. The stand-in ad classes serve no ad, so the request carries
 * nothing: the builder accepts targeting and test devices and drops them.
 */
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

	/** Test device id that stands for the emulator. */
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private PublisherAdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		public Builder addCustomTargeting(String key, String value) {
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
