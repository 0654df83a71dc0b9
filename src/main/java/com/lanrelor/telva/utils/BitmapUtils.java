/*
 * Wraps the process-wide image loader singleton. The loader is configured with a capped memory
 * cache and an age-limited disc cache, and the class offers three display presets for ImageViews.
 * init configures the loader and starts a cache-cleaning service; each load method configures the
 * loader lazily if needed, then queues an asynchronous load into the view with its own decode and
 * display options. isImageCached asks the loader's disc cache for the file of a URL, so the loader
 * must be configured before it is called.
 */
package com.lanrelor.telva.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.services.LimpiarCacheIntentService;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LargestLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class BitmapUtils{
	
	/**
	 * Shared configuration step, called by init and by each load method when the loader is not yet
	 * configured.
	 */
	private static void onlyInit(Context context){
		// UNIVERSAL IMAGE LOADER SETUP
		DisplayImageOptions defaultOptions = DisplayImageOptions.createSimple();
		
		// The memory cache is capped at 32 MB and evicts the largest bitmaps first. Disc cache
		// entries expire after 7 days (7*24*3600 = 604,800 seconds). Images in memory are
		// limited to 320x480, and loader threads run one step below normal priority.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPoolSize(TelvaApplication.NUMBER_OF_CORES)
			.memoryCacheSizePercentage(50)
			.memoryCache(new LargestLimitedMemoryCache(32 * 1024 * 1024))
			.discCache(new LimitedAgeDiscCache(StorageUtils.getCacheDirectory(context), 7L*24*3600))
			.memoryCacheExtraOptions(320, 480).threadPriority(Thread.NORM_PRIORITY - 1).denyCacheImageMultipleSizesInMemory()
			.tasksProcessingOrder(QueueProcessingType.FIFO).defaultDisplayImageOptions(defaultOptions).build();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		
	}
	/**
	 * Configures the loader and then starts the cleaning service; the load methods only configure
	 * and never trigger cleaning.
	 */
	public static void init(Context context){
		
		onlyInit(context);
		cleanCache(context);
		
	}

	public static void loadImagen(Context context, ImageView imageView, String url, ImageLoadingListener listener) {

		if (ImageLoader.getInstance().isInited() == false) {
			onlyInit(context);

		}
		int inSampleSize = 1024;

		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		mOptions.inSampleSize = inSampleSize;
		mOptions.inJustDecodeBounds = false;
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory of each
		// decoded bitmap at the cost of alpha.
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		// Images are cached on disc but not in memory. The view is cleared before loading, shows
		// broken_image on failure, and fades in over 200 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.cacheOnDisc(true).cacheInMemory(false).decodingOptions(mOptions)
				.showImageOnFail(R.drawable.broken_image)
				.displayer(new FadeInBitmapDisplayer(200)).build();

		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}

	/**
	 * Same as loadImagen, except the bitmap is drawn with rounded corners of radius 20 instead of
	 * fading in.
	 */
	public static void loadGalleryImage(Context context, ImageView imageView, String url, ImageLoadingListener listener) {

		if (ImageLoader.getInstance().isInited() == false) {
			onlyInit(context);
		}

		int inSampleSize = 1024;

		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		mOptions.inSampleSize = inSampleSize;
		mOptions.inJustDecodeBounds = false;
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisc(true)
				.cacheInMemory(false).decodingOptions(mOptions).showImageOnFail(R.drawable.broken_image)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}
	
	/**
	 * Para las celdas pequeñas
	 */
	public static void loadFastImagen(Context context, ImageView imageView, String url, ImageLoadingListener listener) {

		if (ImageLoader.getInstance().isInited() == false) {
			onlyInit(context);
		}

		BitmapFactory.Options mOptions = new BitmapFactory.Options();
		mOptions.inJustDecodeBounds = false;
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		DisplayImageOptions options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisc(true)
				.cacheInMemory(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.decodingOptions(mOptions).showImageOnFail(R.drawable.broken_image)
				.build();

		ImageLoader.getInstance().displayImage(url, imageView, options, listener);

		ImageLoader.getInstance().clearMemoryCache();
	}

	/**
	 * Reports whether the disc-cache file for the URL exists on storage; the memory cache is not
	 * consulted.
	 */
	public static boolean isImageCached(String url) {
		File cachedImage = ImageLoader.getInstance().getDiscCache().get(url);
		return cachedImage.exists();
	}
	
	/**
	 * Starts LimpiarCacheIntentService through an explicit intent, so the cleanup work runs in
	 * that service rather than in this call.
	 */
	private static void cleanCache(Context context){
		Intent intent = new Intent(context, LimpiarCacheIntentService.class);
		context.startService(intent);
	}
}
