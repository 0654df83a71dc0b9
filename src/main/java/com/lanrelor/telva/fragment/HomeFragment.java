/*
 * Shows the home screen: a cover carousel that advances itself every three seconds, two ad banners
 * and a grid of ten tiles filled from the fragment arguments. onCreateView reads the arguments,
 * builds the pager and the grid, and sets up touch handling so that a finger on the carousel
 * pauses it. A java.util.Timer task hops to the UI thread to move the page, and it reads flags set
 * elsewhere: timerStop from the touch listener, and arrowPressed and horaPulsacion from the static
 * arrow listeners. Each tile adds one count to contadorImagenesCargadas when its image settles or
 * is skipped, and the tenth count hides the host's splash screen. The lifecycle callbacks start
 * and stop the timer, report screen tracking, and pause, resume and destroy the ads.
 */
package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.adapter.HomePagerAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickBlogItem;
import com.lanrelor.telva.interfaz.IOnClickHomeItem;
import com.lanrelor.telva.interfaz.IOnClickMultimediaItem;
import com.lanrelor.telva.interfaz.IOnClickPublicationItem;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.modelo.home.BlogHome;
import com.lanrelor.telva.modelo.home.PublicationCarrusel;
import com.lanrelor.telva.modelo.multimedia.GaleriaVideo;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.utils.logmanager.LogManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clase HomeFragment extiende de {@link android.support.v4.app.Fragment} y sirve como vista para el home de la APP que contiene su propio VIEWPAGER
 */

public class HomeFragment extends Fragment {

	private final LogManager logManager = new LogManager(HomeFragment.class
			.getName());
	/**
	 * Static so the static arrow listeners and the timer task can read the carousel size; it holds
	 * the list from the most recent onCreateView. Its size is the modulus for wrap-around paging,
	 * so an empty list would throw an ArithmeticException.
	 */
	private static List<PublicationCarrusel> itemsPortada;
	/**
	 * Each of these four listeners stays null unless the host activity implements its interface;
	 * see onAttach.
	 */
	private IOnClickPublicationItem iOnClickPublicationItem;
	private IOnClickHomeItem iOnClickHomeItem;
	private IOnClickBlogItem iOnClickBlogItem;
	private IOnClickMultimediaItem iOnClickMultimedia;
	private PublisherAdView mPublisherAdView1, mPublisherAdView2;
	/**
	 * Called without null checks in onCreateView and onResume, so the host activity must implement
	 * IHomeOptions.
	 */
	private IHomeOptions iHomeOptions;
	/**
	 * Shared 700 ms fade-in, attached after a timer advance to any page view that has no animation
	 * of its own.
	 */
	private AlphaAnimation pagerAnimation;
	private View cocinaView, estiloView, noviasView, celebritiesView,
			bellezaView, modaView, videosView, blogView1, blogView2, blogView3;
	private RelativeLayout content;
	private LinearLayout llHomeBanner1, llHomeBanner2;
	/**
	 * Static, like itemsPortada, so the static arrow listeners can move it; it points at the pager
	 * built by the latest onCreateView.
	 */
	private static ViewPager pager;
	/**
	 * Set by an arrow press and consumed by the next timer tick, which skips its move if the press
	 * came less than 2000 ms before (horaPulsacion).
	 */
	private static boolean arrowPressed = false;
	/**
	 * Created in onResume only when null and set back to null in onStop, so each resume after a
	 * stop gets a fresh timer.
	 */
	private Timer timer;
	/**
	 * True while a touch on the carousel is in progress; the next tick clears it instead of
	 * advancing.
	 */
	private boolean timerStop = false;
	private static long horaPulsacion;
	/**
	 * Counts grid tiles that have finished: a load that succeeded, failed or was cancelled, or a
	 * tile with nothing to load. setupGridView builds ten tiles, so reaching exactly 10 hides the
	 * splash screen.
	 */
	private int contadorImagenesCargadas = 0;

	/**
	 * Casts the host activity to each callback interface it implements; for any interface it
	 * lacks, the matching field stays null, and the click handlers call these fields without
	 * checks.
	 */
	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof IOnClickBlogItem) {
			iOnClickBlogItem = (IOnClickBlogItem) activity;
		}
		if (activity instanceof IOnClickHomeItem) {
			iOnClickHomeItem = (IOnClickHomeItem) activity;

		}
		if (activity instanceof IOnClickPublicationItem) {
			iOnClickPublicationItem = (IOnClickPublicationItem) activity;
		}
		if (activity instanceof IOnClickMultimediaItem) {
			iOnClickMultimedia = (IOnClickMultimediaItem) activity;
		}
		if (activity instanceof IHomeOptions) {
			iHomeOptions = (IHomeOptions) activity;
		}
		super.onAttach(activity);
	}

	/**
	 * Order matters here: content must be inflated before initViews looks up children in it, and
	 * the banner containers found by initViews must exist before the ads are built. The arguments
	 * must hold lists under "coverPager", "coverPubs" and "coverBlogs" and a video under
	 * "videoHome", and the host must be a MainActivity for the cast.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity) getActivity()).setPreparedToLeave(true);
		iHomeOptions.hideDetailOptionsButton(true);
		content = (RelativeLayout) inflater.inflate(R.layout.home_fragment,
				container, false);
		initViews();
		addFirstBanner();
		addSecondBanner();
		itemsPortada = getArguments().getParcelableArrayList("coverPager");
		final HomePagerAdapter pagerAdapter = new HomePagerAdapter(
				getActivity(), iOnClickPublicationItem, itemsPortada);
		pager = (ViewPager) content.findViewById(R.id.home_gallery);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		pager.invalidate();
		pagerAnimation = new AlphaAnimation(0.0f, 1.0f);
		pagerAnimation.setDuration(700);

		// Touching the carousel suspends auto-advance. Every event other than UP sets timerStop so
		// the next tick is skipped. Lifting the finger replaces the timer, so the next automatic
		// move comes a full 3000 ms after release.
		pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					timerStop = false;
					// The timer is recreated rather than rescheduled because a cancelled
					// java.util.Timer rejects new tasks.
					timer.cancel();
					timer = new Timer();
					timer.scheduleAtFixedRate(new ChangePageTimerTask(), 3000,
							3000);
				} else {
					timerStop = true;
				}
				// Returning false leaves the event to the ViewPager, so swiping still works.
				return false;
			}
		});
		setupGridView();
		return content;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	/**
	 * Looks up the two banner containers and the ten grid tiles inside content. Everything after
	 * this uses these fields, and onDestroyView expects all ten tiles to be non-null.
	 */
	private void initViews() {
		llHomeBanner1 = (LinearLayout) content.findViewById(R.id.llHomeBanner1);
		llHomeBanner2 = (LinearLayout) content.findViewById(R.id.llHomeBanner2);
		bellezaView = content.findViewById(R.id.home_image_belleza);
		modaView = content.findViewById(R.id.home_image_moda);
		blogView1 = content.findViewById(R.id.home_image_blog_1);
		celebritiesView = content.findViewById(R.id.home_image_celebrities);
		videosView = content.findViewById(R.id.home_image_video);
		blogView2 = content.findViewById(R.id.home_image_blog_2);
		blogView3 = content.findViewById(R.id.home_image_blog_3);
		noviasView = content.findViewById(R.id.home_image_novias);
		cocinaView = content.findViewById(R.id.home_image_cocina);
		estiloView = content.findViewById(R.id.home_image_estilo_vida);
	}

	/**
	 * Needs at least six publications and three blogs in the arguments, or get throws. Each
	 * publication tile also gets a fixed fallback index from 2 to 7, which a click passes on when
	 * the database yields no category.
	 */
	private void setupGridView() {
		List<Publication> publications = getArguments().getParcelableArrayList(
				"coverPubs");
		List<BlogHome> blogs = getArguments().getParcelableArrayList(
				"coverBlogs");
		// The video may be null; its tile then shows the video-unavailable text.
		GaleriaVideo video = getArguments().getParcelable("videoHome");
		// Asignar elemento[0] a bellezaView, elemento [1] a modaView...
		setupHomeGridView(bellezaView, publications.get(0), 2);
		setupHomeGridView(modaView, publications.get(1), 3);
		setupHomeGridView(blogView1, blogs.get(0));
		setupHomeGridView(celebritiesView, publications.get(2), 4);
		setupHomeGridView(videosView, video);
		setupHomeGridView(blogView2, blogs.get(1));
		setupHomeGridView(blogView3, blogs.get(2));
		setupHomeGridView(noviasView, publications.get(3), 5);
		setupHomeGridView(estiloView, publications.get(4), 6);
		setupHomeGridView(cocinaView, publications.get(5), 7);
	}

	/**
	 * Builds the top ad view, which accepts 320x100 or 1x1 creatives and is tagged with custom
	 * targeting p=320x100. It is placed into llHomeBanner1 only after a load succeeds.
	 */
	private void addFirstBanner() {
		String adUnitIdBanner = "YOUR_AD_UNIT_ID"; // BANNER
		mPublisherAdView1 = new PublisherAdView(getActivity());
		AdSize adSize_320x100 = new AdSize(320, 100);
		AdSize adSize_1x1 = new AdSize(1, 1);
		mPublisherAdView1.setAdSizes(adSize_320x100, adSize_1x1);
		mPublisherAdView1.setAdUnitId(adUnitIdBanner);

		PublisherAdRequest.
		Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
		publisherAdRequestBuilder.addCustomTargeting("p", "320x100");
		mPublisherAdView1.loadAd(publisherAdRequestBuilder.build());

		mPublisherAdView1.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				logManager.info("AD CLOSED");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				logManager.error("TOP AD FAILED TO LOAD (" + errorCode + ")");
				// The callback can arrive after the fragment has left its activity, so a null
				// activity skips the removal; otherwise the removal is posted to the UI thread.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							llHomeBanner1.removeView(mPublisherAdView1);
						}
					});
				}
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded() {
				// The ad view is added to its container only once an ad has loaded, so the slot
				// stays empty until then. A refresh that loads again finds it already there.
				if (mPublisherAdView1.getParent() == null)
					llHomeBanner1.addView(mPublisherAdView1);
			}
		});
	}

	/**
	 * Built like the first banner but for llHomeBanner2, with sizes 300x300, 300x250 or 1x1 and
	 * targeting p=r. A failure here is only logged, and the view is not removed.
	 */
	private void addSecondBanner() {
		String adUnitIdBanner = "YOUR_AD_UNIT_ID"; // BANNER
		mPublisherAdView2 = new PublisherAdView(getActivity());
		AdSize adSize_300x300 = new AdSize(300, 300);
		AdSize adSize_300x250 = new AdSize(300, 250);
		AdSize adSize_1x1 = new AdSize(1, 1);
		mPublisherAdView2.setAdSizes(adSize_300x300, adSize_300x250, adSize_1x1);
		mPublisherAdView2.setAdUnitId(adUnitIdBanner);

		PublisherAdRequest.
		Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
		publisherAdRequestBuilder.addCustomTargeting("p", "r");
		mPublisherAdView2.loadAd(publisherAdRequestBuilder.build());

		mPublisherAdView2.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				logManager.info("AD CLOSED");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				logManager.error("AD FAILED TO LOAD (" + errorCode + ")");
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded() {
				if (mPublisherAdView2.getParent() == null)
					llHomeBanner2.addView(mPublisherAdView2);
			}
		});
	}

	/**
	 * Restarts screen tracking, starts the carousel timer unless one is still live, and resumes
	 * both ads.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// reporte de tracking de Pantalla
		TrackingHelper.startActivity(getActivity());
		TrackingHelper.trackPantalla("Portada", null,
				System.currentTimeMillis(), "Portada", "home", null, null);

		// The first tick fires 3000 ms after resume and then every 3000 ms. This uses fixed-delay
		// schedule, while the touch handler uses scheduleAtFixedRate.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new ChangePageTimerTask(), 3000, 3000);
		}

		if (mPublisherAdView1 != null)
			mPublisherAdView1.resume();
		if (mPublisherAdView2 != null)
			mPublisherAdView2.resume();

		iHomeOptions.refreshHomeScreen();
	}

	/**
	 * Only the ads and tracking stop here; the timer is cancelled in onStop, so the carousel keeps
	 * ticking between pause and stop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		TrackingHelper.stopActivity();
		if (mPublisherAdView1 != null)
			mPublisherAdView1.pause();
		if (mPublisherAdView2 != null)
			mPublisherAdView2.pause();
	}

	/**
	 * Cancels the timer and sets it to null so the null check in onResume creates a new one.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Clears the bitmaps from the ten tile images so those views no longer reference them, then
	 * destroys both ad views.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((ImageView) bellezaView.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) modaView.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) celebritiesView.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) estiloView.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) cocinaView.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) noviasView.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) blogView1.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) blogView2.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) blogView3.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);
		((ImageView) videosView.findViewById(R.id.grid_item_img))
				.setImageBitmap(null);

		if (mPublisherAdView1 != null)
			mPublisherAdView1.destroy();
		if (mPublisherAdView2 != null)
			mPublisherAdView2.destroy();
	}

	/**
	 * Metodo que carga los datos en los elementos del gridview del home
	 * 
	 * @param view
	 * @param pub
	 * @param index
	 */
	private void setupHomeGridView(View view, Publication pub, int index) {
		// Every path adds one count to contadorImagenesCargadas. When a network load starts, the
		// count comes from whichever final callback the loader reports; on every other path it is
		// added directly. Online, a non-empty URL loads the image asynchronously, while a null or
		// empty URL only hides the spinner. Offline, the cached image is used if one exists,
		// otherwise the telva_400 background.
		ImageView imageView = (ImageView) view
				.findViewById(R.id.grid_item_img);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		TextView textView = (TextView) view.findViewById(R.id.grid_item_text);
		final ProgressBar mProgress = (ProgressBar) view
				.findViewById(R.id.home_loading_image);
		// Stays 0 when pub is null; a value of 0 makes a click fall back to index.
		int categoria = 0;
		if (ConnectivityUtils.isConnected(getActivity())) {
			if (pub != null) {
				if (pub.getMediaUrlImagen() != null
						&& !pub.getMediaUrlImagen().equals("")) {
					BitmapUtils.loadFastImagen(getActivity(), imageView,
							pub.getMediaUrlImagen(),
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									mProgress.setVisibility(View.GONE);
									contadorImagenesCargadas++;
									// Only the tenth count hides the splash. Because the test is
									// equality, counts past 10 never trigger it again, and a
									// detached fragment skips it.
									if (contadorImagenesCargadas == 10
											&& getActivity() != null) {
										((MainActivity) getActivity())
												.hideSplashScreen();
									}
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									mProgress.setVisibility(View.GONE);
									// Removes the background resource once the bitmap has loaded
									// into the tile.
									imageView.setBackgroundResource(0);
									contadorImagenesCargadas++;
									if (contadorImagenesCargadas == 10
											&& getActivity() != null) {
										((MainActivity) getActivity())
												.hideSplashScreen();
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									mProgress.setVisibility(View.GONE);
									// A cancelled load shows broken_image, whereas a failed load
									// leaves the image view as it was.
									imageView
											.setImageResource(R.drawable.broken_image);
									contadorImagenesCargadas++;
									if (contadorImagenesCargadas == 10
											&& getActivity() != null) {
										((MainActivity) getActivity())
												.hideSplashScreen();
									}
								}
							});
				} else {
					mProgress.setVisibility(View.GONE);
					contadorImagenesCargadas++;
					if (contadorImagenesCargadas == 10 && getActivity() != null) {
						iHomeOptions.hideSplashScreen();
					}
				}
				// The title is parsed as HTML, so its tags and entities are rendered rather than
				// shown as text.
				textView.setText(Html.fromHtml(pub.getTitle()));
				// The category id is looked up by the publication's media description.
				categoria = GestorDB.getInstance(getActivity())
						.getCategoryByTitle(pub.getMediaDescription());
			} else {
				mProgress.setVisibility(View.GONE);
				textView.setText(getString(R.string.error_recuperando_informacion_grid_home));
				contadorImagenesCargadas++;
				if (contadorImagenesCargadas == 10 && getActivity() != null) {
					iHomeOptions.hideSplashScreen();
				}
			}
		} else {
			// Si NO hay red, se carga la imagen de cache
			if (pub != null) {
				if (BitmapUtils.isImageCached(pub.getMediaUrlImagen()))
					BitmapUtils.loadFastImagen(getActivity(), imageView,
							pub.getMediaUrlImagen(), null);
				else
					imageView.setBackgroundResource(R.drawable.telva_400);
				mProgress.setVisibility(View.GONE);
				textView.setText(Html.fromHtml(pub.getTitle()));
				categoria = GestorDB.getInstance(getActivity())
						.getCategoryByTitle(pub.getMediaDescription());
			} else {
				mProgress.setVisibility(View.GONE);
				textView.setText(getString(R.string.error_recuperando_informacion_grid_home));
			}
			// Offline, the cached image is loaded without a listener, so this count is taken at
			// once rather than when the image finishes.
			contadorImagenesCargadas++;
			if (contadorImagenesCargadas == 10 && getActivity() != null) {
				iHomeOptions.hideSplashScreen();
			}

		}
		final int categoryId = categoria;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Example: the celebrities tile has index 4. If the lookup returned 0, a click
				// passes 4 with the publication; otherwise it passes the id that was found.
				iOnClickHomeItem.onClickHomeItem(categoryId != 0 ? categoryId
						: index, pub);
			}
		});
	}

	/**
	 * Metodo que carga los datos en los elementos del gridview del home
	 * 
	 * @param view
	 * @param blog
	 */
	private void setupHomeGridView(View view, final BlogHome blog) {
		// Works like the publication variant but has no category. A click opens the blog by name
		// and link, and does nothing when blog is null. Online, a null image URL sets telva_400 as
		// the image itself, not as the background.
		ImageView imageView = (ImageView) view
				.findViewById(R.id.grid_item_img);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		TextView textView = (TextView) view.findViewById(R.id.grid_item_text);
		final ProgressBar mProgress = (ProgressBar) view
				.findViewById(R.id.home_loading_image);
		if (ConnectivityUtils.isConnected(getActivity())) {
			if (blog != null) {
				if (blog.getImagen() != null) {
					BitmapUtils.loadFastImagen(getActivity(), imageView,
							blog.getImagen(), new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									mProgress.setVisibility(View.GONE);
									contadorImagenesCargadas++;
									if (contadorImagenesCargadas == 10
											&& getActivity() != null) {
										((MainActivity) getActivity())
												.hideSplashScreen();
									}
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									mProgress.setVisibility(View.GONE);
									imageView.setBackgroundResource(0);
									contadorImagenesCargadas++;
									if (contadorImagenesCargadas == 10
											&& getActivity() != null) {
										((MainActivity) getActivity())
												.hideSplashScreen();
									}
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									mProgress.setVisibility(View.GONE);
									imageView
											.setImageResource(R.drawable.broken_image);
									contadorImagenesCargadas++;
									if (contadorImagenesCargadas == 10
											&& getActivity() != null) {
										((MainActivity) getActivity())
												.hideSplashScreen();
									}
								}
							});
				} else {
					imageView.setImageResource(R.drawable.telva_400);
					mProgress.setVisibility(View.GONE);
					contadorImagenesCargadas++;
					if (contadorImagenesCargadas == 10 && getActivity() != null) {
						iHomeOptions.hideSplashScreen();
					}
				}
				textView.setText(Html.fromHtml(blog.getTitle()));
			} else {
				// A null blog online only hides the spinner and counts; the title text is left
				// unset.
				mProgress.setVisibility(View.GONE);
				contadorImagenesCargadas++;
				if (contadorImagenesCargadas == 10 && getActivity() != null) {
					iHomeOptions.hideSplashScreen();
				}
			}
		} else {
			// Si NO hay red, se carga la imagen de cache
			if (blog != null && BitmapUtils.isImageCached(blog.getImagen())) {
				BitmapUtils.loadFastImagen(getActivity(), imageView,
						blog.getImagen(), null);
			} else {
				imageView.setBackgroundResource(R.drawable.telva_400);
			}
			mProgress.setVisibility(View.GONE);
			if (blog != null)
				textView.setText(Html.fromHtml(blog.getTitle()));
			contadorImagenesCargadas++;
			if (contadorImagenesCargadas == 10 && getActivity() != null) {
				iHomeOptions.hideSplashScreen();
			}
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (blog != null) {
					iOnClickBlogItem.onClickBlogItem(blog.getBlogName(),
							blog.getLink());
				}
			}
		});
	}

	/**
	 * Metodo que carga los datos en los elementos del gridview para la categoría VÍDEOS
	 * 
	 * @param view
	 * @param video
	 */
	private void setupHomeGridView(View view, final GaleriaVideo video) {
		// Unlike the other tiles, this one gets a click listener only when online with a non-null
		// video. Offline it always shows the not-available text, even when a cached thumbnail is
		// drawn.
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.grid_item_img);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		final ImageView playButton = (ImageView) view
				.findViewById(R.id.video_play_button);
		TextView textView = (TextView) view.findViewById(R.id.grid_item_text);
		final ProgressBar mProgress = (ProgressBar) view
				.findViewById(R.id.home_loading_image);
		if (ConnectivityUtils.isConnected(getActivity())) {
			if (video != null) {
				BitmapUtils.loadFastImagen(getActivity(), imageView,
						video.getImagen(), new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								mProgress.setVisibility(View.GONE);
								contadorImagenesCargadas++;
								if (contadorImagenesCargadas == 10
										&& getActivity() != null) {
									((MainActivity) getActivity())
											.hideSplashScreen();
								}
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								mProgress.setVisibility(View.GONE);
								// The play button appears only after the thumbnail has loaded
								// successfully.
								playButton.setVisibility(View.VISIBLE);
								imageView.setBackgroundResource(0);
								contadorImagenesCargadas++;
								if (contadorImagenesCargadas == 10
										&& getActivity() != null) {
									((MainActivity) getActivity())
											.hideSplashScreen();
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								mProgress.setVisibility(View.GONE);
								imageView
										.setImageResource(R.drawable.broken_image);
								contadorImagenesCargadas++;
								if (contadorImagenesCargadas == 10
										&& getActivity() != null) {
									((MainActivity) getActivity())
											.hideSplashScreen();
								}

							}
						});

				textView.setText(video.getTitulo());
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						iOnClickMultimedia.onClickMultimediaItem(video);
					}
				});
			} else {
				mProgress.setVisibility(View.GONE);
				textView.setText(getString(R.string.video_no_disponible_sin_conexion));
				contadorImagenesCargadas++;
				if (contadorImagenesCargadas == 10 && getActivity() != null) {
					iHomeOptions.hideSplashScreen();
				}
			}
		} else {
			// Si NO hay red, se carga la imagen de cache
			if (video != null && BitmapUtils.isImageCached(video.getImagen())) {
				BitmapUtils.loadFastImagen(getActivity(), imageView,
						video.getImagen(), null);
			}
			mProgress.setVisibility(View.GONE);
			textView.setText(getString(R.string.video_no_disponible_sin_conexion));
			contadorImagenesCargadas++;
			if (contadorImagenesCargadas == 10 && getActivity() != null) {
				iHomeOptions.hideSplashScreen();
			}
		}
	}

	/**
	 * Works on the static pager and itemsPortada of the latest view. Adding the size before
	 * subtracting keeps the left operand non-negative, since Java's % keeps the sign: with 5 items
	 * on page 0, (0 + 5 - 1) % 5 = 4 wraps to the last page.
	 */
	public static final View.OnClickListener leftArrowPressedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int anterior = (pager.getCurrentItem() + itemsPortada.size() - 1)
					% itemsPortada.size();
			pager.setCurrentItem(anterior, true);
			// Records the press so that the next timer tick does not move the page again straight
			// away.
			arrowPressed = true;
			horaPulsacion = System.currentTimeMillis();
		}
	};

	public static final View.OnClickListener rightArrowPressedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// With 5 items, page 4 gives (4 + 1) % 5 = 0, wrapping to the first page.
			int siguiente = (pager.getCurrentItem() + 1) % itemsPortada.size();
			pager.setCurrentItem(siguiente, true);
			arrowPressed = true;
			horaPulsacion = System.currentTimeMillis();
		}
	};

	/**
	 * Runs on the Timer's background thread and posts its work to the UI thread, since the
	 * ViewPager may only be changed there.
	 */
	private class ChangePageTimerTask extends TimerTask {

		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A touch in progress skips one tick. Clearing the flag lets the following
					// tick advance unless another touch event has set it again.
					if (timerStop) {
						timerStop = false;
					} else {
						// Example: an arrow press at time t with a tick at t + 1500 ms clears the
						// flag and returns, so the page stays put until the tick at t + 4500. A
						// tick at t + 2500 clears the flag and advances as usual.
						if (arrowPressed) {
							arrowPressed = false;
							if (System.currentTimeMillis() - horaPulsacion < 2000) {
								return;
							}
						}
						int index = (pager.getCurrentItem() + 1)
								% itemsPortada.size();

						// Jumps without smooth scrolling; the change is shown by the fade-in below
						// instead of a slide.
						pager.setCurrentItem(index, false);

						// Looks up the page view whose tag equals the Integer position; if no view
						// carries that tag, no animation runs. A page that already has an
						// animation replays it, otherwise it gets the shared pagerAnimation.
						View elem = pager.findViewWithTag(index);
						if (elem != null) {
							if (elem.getAnimation() != null) {
								elem.getAnimation().start();
							} else {
								elem.setAnimation(pagerAnimation);
								elem.startAnimation(pagerAnimation);
							}
						}
					}
				}
			});
		}

	}

}
