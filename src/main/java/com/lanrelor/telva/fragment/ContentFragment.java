/*
 * Shows the publication list for one category and subcategory pair, read from GestorDB and
 * refreshed by RefreshContentIntentService. The service reports back through local broadcasts
 * whose action names end with the pair. onCreateView takes one of three paths: it shows up-to-date
 * cached data, shows stale cached data and then refreshes, or starts a refresh from an empty list.
 * The first publication fills a header with its image, title and summary. The whole list goes to
 * ContentListAdapter together with a banner ad unit chosen from the section name. isUpdating is
 * shared by the refresh listener, the receiver and onDestroyView so that only one refresh starts
 * at a time. A dummy footer pads short lists to screen height, and updateTopBarTask shows the
 * floating title once the header title moves up.
 */
package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.adapter.ContentListAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IBackgroundable;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickPublicationItem;
import com.lanrelor.telva.modelo.Publication;
import com.lanrelor.telva.services.RefreshContentIntentService;
import com.lanrelor.telva.utils.AdsUtils;
import com.lanrelor.telva.utils.BitmapUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.telva.view.PullToRefreshListView;
import com.lanrelor.utils.logmanager.LogManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ContentFragment extends Fragment {

	/**
	 * Usable height in pixels: the screen height minus the MainActivity top bar. addFooterView
	 * sets it, and the layout listeners compare the estimated list height against it.
	 */
	private int screenHeight;
	/**
	 * These callbacks are set in onAttach. onCreateView and onResume call iHomeOptions and
	 * iBackgroundable with no null check, so the host activity is expected to implement both
	 * interfaces.
	 */
	private IBackgroundable iBackgroundable;
	private IHomeOptions iHomeOptions;
	private Context context;

	private IOnClickPublicationItem iOnClickPublicationItem;
	/**
	 * Sent to the refresh service as the "xml" extra. It comes from setArguments, or from GestorDB
	 * when argumentsSet is false.
	 */
	private String xml;
	/**
	 * Stays -1 until setPos or setArguments runs. Together with mSubcategoria it keys every
	 * GestorDB query and both broadcast action names.
	 */
	private int mCategoria = -1;
	private int mSubcategoria = -1;
	private String mTitle;
	/**
	 * Element 0 fills the header. The whole list goes to the adapter and to the click callback.
	 */
	private List<Publication> publications;

	/**
	 * True after setArguments has supplied xml and title, so onCreateView does not look them up
	 * again.
	 */
	private boolean argumentsSet;

	private PullToRefreshListView listView;

	private TextView topTitle;
	private TextView topSummary;
	private ImageView topImage;
	private ImageView topVideoButton;
	private TextView fixedTitle;
	private TextView floatTitle;
	private View header;
	/**
	 * Non-selectable footer, added only when the estimated content is shorter than screenHeight.
	 * Its height is that shortfall.
	 */
	private View dummyFooter;
	/**
	 * A negative value means not yet measured. The first run of updateTopBarTask stores
	 * fixedTitle's window y here, and later runs compare against it.
	 */
	private float threshold = -0.5F;
	private boolean isUpdating = false;

	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so refresh results are handled
	 * only while a view exists.
	 */
	private final RefreshListReceiver receiver = new RefreshListReceiver();
	private final LogManager logManager = new LogManager(
			ContentFragment.class.getName());
	private PublisherInterstitialAd mPublisherInterstitialAd;
	/**
	 * Read by the interstitial listener, so an ad that finishes loading after the view is gone is
	 * not shown.
	 */
	private boolean viewDestroyed;

	/**
	 * An empty string means no ad unit. Both fields stay empty when initAdUnitId matches no
	 * section, and then no interstitial is requested.
	 */
	private String SAS_PAGE_ID_BANNER = "";
	private String SAS_PAGE_ID_INTERSTITIAL = "";

	/**
	 * publications is not saved. On restore it is reloaded from GestorDB for the saved category
	 * pair, and the keys written here are the ones onCreate and onCreateView read.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mCategoria", mCategoria);
		outState.putInt("mSubcategoria", mSubcategoria);
		outState.putString("mTitle", mTitle);
		outState.putString("xml", xml);
		outState.putBoolean("argumentsSet", argumentsSet);
		outState.putBoolean("isUpdating", isUpdating);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mCategoria = savedInstanceState.getInt("mCategoria");
			mSubcategoria = savedInstanceState.getInt("mSubcategoria");
			mTitle = savedInstanceState.getString("mTitle");
			publications = GestorDB.getInstance(getActivity())
					.getAllPublications(mCategoria, mSubcategoria);
			xml = savedInstanceState.getString("xml");
			argumentsSet = savedInstanceState.getBoolean("argumentsSet");
			isUpdating = savedInstanceState.getBoolean("isUpdating");
		}
		// Kept so initListView can check connectivity with this context.
		context = getActivity();

		if (!ConnectivityUtils.isConnected(getActivity())) {
			showAlert();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reset on each new view so a later interstitial can be shown again.
		viewDestroyed = false;

		if (savedInstanceState != null) {
			mCategoria = savedInstanceState.getInt("mCategoria");
			mSubcategoria = savedInstanceState.getInt("mSubcategoria");
			mTitle = savedInstanceState.getString("mTitle");
			publications = GestorDB.getInstance(getActivity())
					.getAllPublications(mCategoria, mSubcategoria);
			xml = savedInstanceState.getString("xml");
			argumentsSet = savedInstanceState.getBoolean("argumentsSet");
			// A saved refresh holds back the next one only while it runs, as only then does its
			// broadcast reach the receiver registered below.
			isUpdating = savedInstanceState.getBoolean("isUpdating") && TelvaUtils.isServiceRunning(getActivity(), RefreshContentIntentService.class);
		}
		// Both ints are appended to the action with no separator, so category 3 and subcategory 0
		// give the suffix "30". The receiver compares against the same concatenation.
		IntentFilter filter = new IntentFilter(
				"com.lanrelor.telva.ACTUALIZACION_PUBLICACIONES_FINALIZADA" + mCategoria
						+ mSubcategoria);
		filter.addAction("com.lanrelor.telva.ERROR_ACTUALIZANDO_PUBLICACIONES"
				+ mCategoria + mSubcategoria);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, filter);
		iHomeOptions.hideDetailOptionsButton(true);

		View view = inflater.inflate(R.layout.content_fragment, container,
				false);
		initAdUnitId();
		// Inflated without a parent because they are attached later as list header and footer.
		// initListView and addFooterView replace their layout params.
		header = inflater.inflate(R.layout.content_image_header, null);
		dummyFooter = inflater.inflate(R.layout.dummy_footer, null);

		// After setPos, xml and title are looked up for the pair instead of taken from arguments.
		if (!argumentsSet) {
			xml = GestorDB.getInstance(getActivity()).getXMLByCategory(
					mCategoria, mSubcategoria);
			mTitle = GestorDB.getInstance(getActivity()).getTitleByCategory(
					mCategoria, mSubcategoria);
		}

		// Must follow the header inflation, because initViews looks up the header's child views.
		initViews(view);
		if (!SAS_PAGE_ID_INTERSTITIAL.equals("")) {
			addInterstitial();
		}
		// The header is added before any setAdapter call, as older ListView versions require.
		listView.addHeaderView(header);
		listView.setHeaderDividersEnabled(false);

		// The cache is checked against the current time. Fresh data is shown without a network
		// call.
		if (GestorDB.getInstance(getActivity()).isCategorySavedAndUpToDate(
				mCategoria, mSubcategoria, System.currentTimeMillis())) {
			publications = GestorDB.getInstance(getActivity())
					.getAllPublications(mCategoria, mSubcategoria);
			initListView();
			Handler handler = new Handler();
			// Posted rather than run directly, so fixedTitle's window position is read on a later
			// message instead of while the view is still being built.
			handler.post(updateTopBarTask);
		} else if (GestorDB.getInstance(getActivity()).isCategoryInDatabase(
				mCategoria, mSubcategoria)) {
			publications = GestorDB.getInstance(getActivity())
					.getAllPublications(mCategoria, mSubcategoria);
			initListView();
			// Stale data stays on screen. Online, prepareForRefresh and onRefresh trigger the
			// listener set in setListeners, which starts the service.
			if (ConnectivityUtils.isConnected(getActivity())) {
				listView.prepareForRefresh();
				listView.onRefresh();
			}
		} else {
			if (ConnectivityUtils.isConnected(getActivity())) {
				// Nothing is cached, so the header is hidden and the adapter cleared. Only the
				// refresh indicator shows until the receiver calls initListView.
				header.setVisibility(View.GONE);
				listView.setAdapter(null);
				listView.prepareForRefresh();
				listView.onRefresh();
			} else {
				TelvaDialog dialog = new TelvaDialog(getActivity(),
						getString(R.string.dialog_message_no_connection), null);
				dialog.show();
			}
		}

		return view;
	}
	
	/**
	 * Maps the section name, compared case-insensitively, to an ad unit path. Banner and
	 * interstitial share the same path per section. The last case compares against a localized
	 * string resource instead of a literal.
	 */
	private void initAdUnitId() {
		String nombreSeccion = GestorDB.getInstance(getActivity())
				.getNombreSeccionByCategory(mCategoria);
		if(nombreSeccion.equalsIgnoreCase("Noticias")){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/noticias";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/noticias";
		}else if(nombreSeccion.equalsIgnoreCase("Belleza")){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/belleza";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/belleza";
		}else if(nombreSeccion.equalsIgnoreCase("Moda")){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/moda";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/moda";
		}else if(nombreSeccion.equalsIgnoreCase("Pasarelas")){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/pasarelas";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/pasarelas";
		}else if(nombreSeccion.equalsIgnoreCase("Celebrities")){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/celebrities";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/celebrities";
		}else if(nombreSeccion.equalsIgnoreCase("Novias")){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/novias";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/novias";
		}else if(nombreSeccion.equalsIgnoreCase("Estilo de vida")){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/estilo-de-vida";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/estilo-de-vida";
		}else if(nombreSeccion.equalsIgnoreCase("Cocina")){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/cocina";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/cocina";
		}else if(nombreSeccion.equalsIgnoreCase(getString(R.string.ninos))){
			SAS_PAGE_ID_BANNER = "/AD_NETWORK_ID/telva_app_android/ninos";
			SAS_PAGE_ID_INTERSTITIAL = "/AD_NETWORK_ID/telva_app_android/ninos";
		}
		
	}

	/**
	 * Requests an interstitial only when AdsUtils allows it. The ad is shown as soon as it loads,
	 * and the time it was shown is stored through AdsUtils.setLastInterstitialShown.
	 */
	private void addInterstitial() {
		if (AdsUtils.shouldRequestInterstitial(getActivity())) {

			mPublisherInterstitialAd = new PublisherInterstitialAd(getActivity());
			mPublisherInterstitialAd.setAdUnitId(SAS_PAGE_ID_INTERSTITIAL);

			PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
			publisherAdRequestBuilder.addCustomTargeting("p", "f,html5");

			mPublisherInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// If the view was destroyed while the ad loaded, the ad is dropped and no time
					// is stored.
					if (!viewDestroyed) {
						mPublisherInterstitialAd.show();
						AdsUtils.setLastInterstitialShown(getActivity(),
								System.currentTimeMillis());
					}
				}

				@Override
				public void onAdClosed() {
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					logManager.warn("Interstitial failed to load ("
							+ errorCode + ")");
				}
			});

			mPublisherInterstitialAd.loadAd(publisherAdRequestBuilder.build());
		} else {
			logManager.info("No pedimos interstitial");
		}
	}

	/**
	 * Tracks the screen on every resume. Category 1 is tracked by section alone as "detalle menu",
	 * and every other category adds its subsection as "detalle submenu".
	 */
	@Override
	public void onResume() {
		super.onResume();
		TrackingHelper.startActivity(getActivity());

		String nombreSeccion = GestorDB.getInstance(getActivity())
				.getNombreSeccionByCategory(mCategoria);
		switch (mCategoria) {
		case 1:
			TrackingHelper.trackPantalla(nombreSeccion, null,
					System.currentTimeMillis(), "Portada", "detalle menu",
					null, null);
			break;
		default:
			String nombreSubseccion = GestorDB.getInstance(getActivity())
					.getNombreSubseccionByCategory(mCategoria, mSubcategoria);
			TrackingHelper.trackPantalla(nombreSeccion, nombreSubseccion,
					System.currentTimeMillis(), "Portada", "detalle submenu",
					null, null);
			break;
		}

		// Refreshes only after a return from background where the pause lasted more than
		// REFRESH_TIME ms and the device is online. For example, a pause at time P followed by a
		// resume at P + REFRESH_TIME + 1 triggers the refresh.
		if (iBackgroundable.isFromBackground()
				&& System.currentTimeMillis() - iBackgroundable.getHoraPausa() > TelvaApplication.REFRESH_TIME
				&& ConnectivityUtils.isConnected(getActivity())) {
			logManager.info("Refrescamos contenidos tras volver de una larga pausa");
			listView.prepareForRefresh();
			listView.onRefresh();
		}
		// Cleared on every resume, so a later resume that does not follow a background pause never
		// refreshes.
		iBackgroundable.setFromBackground(false);
	}

	@Override
	public void onDestroyView() {		
		viewDestroyed = true;
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				receiver);
		// A refresh still running now ends unheard, so it must not hold back the next one.
		isUpdating = false;
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		// Each callback is assigned only if the activity implements that interface; otherwise it
		// stays null.
		if (activity instanceof IOnClickPublicationItem) {
			iOnClickPublicationItem = (IOnClickPublicationItem) activity;
		}
		if (activity instanceof IBackgroundable) {
			iBackgroundable = (IBackgroundable) activity;
		}
		if (activity instanceof IHomeOptions) {
			iHomeOptions = (IHomeOptions) activity;
		}
		super.onAttach(activity);
	}

	/**
	 * Must be called before the view is created. Clearing argumentsSet makes onCreateView fetch
	 * xml and title from GestorDB.
	 */
	public void setPos(int categoria, int subcategoria) {
		this.mCategoria = categoria;
		this.mSubcategoria = subcategoria;
		argumentsSet = false;
	}

	/**
	 * Must also be called before the view is created. The given xml and title are kept, and the
	 * database lookup is skipped.
	 */
	public void setArguments(int categoria, int subcategoria, String xml,
			String title) {
		this.mCategoria = categoria;
		this.mSubcategoria = subcategoria;
		this.xml = xml;
		this.mTitle = title;
		argumentsSet = true;
	}

	private void initViews(View view) {
		// floatTitle comes from the fragment layout and the other views from the header. Both
		// titles show mTitle.
		floatTitle = (TextView) view.findViewById(R.id.content_float_title);
		floatTitle.setText(mTitle);
		listView = (PullToRefreshListView) view.findViewById(R.id.content_list);
		topImage = (ImageView) header.findViewById(R.id.content_header_image);
		topVideoButton = (ImageView) header
				.findViewById(R.id.list_video_play_button);
		topTitle = (TextView) header
				.findViewById(R.id.content_description_title);
		topSummary = (TextView) header
				.findViewById(R.id.content_description_summary);
		fixedTitle = (TextView) header.findViewById(R.id.content_title);
		fixedTitle.setText(mTitle);
		setListeners();
	}

	private void setListeners() {

		// Returning false lets the list still scroll. Each touch re-checks the floating title
		// unless a refresh is running.
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (!isUpdating) {
					Handler handler = new Handler();
					handler.post(updateTopBarTask);
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// realPosition is the adapter index once every header view is discounted.
				int realPosition = pos - listView.getHeaderViewsCount();
				// The single "no news" row of an empty section opens nothing.
				if (pos >= listView.getHeaderViewsCount() - 1 && !publications.isEmpty()) {
					// More than one view type means the adapter interleaves ad rows. Taps on the
					// banner or ad slots open nothing, and AdsUtils maps every other tap to an
					// index in publications.
					if (listView.getAdapter().getViewTypeCount() > 1) {
						int positionWithoutAds = AdsUtils.getPositionWithoutAds(pos,
								realPosition, 1, listView);
						if(realPosition != TelvaApplication.BANNER_POSITION && realPosition != TelvaApplication.FIRST_AD_POSITION
								&& realPosition != TelvaApplication.SECOND_AD_POSITION)
							iOnClickPublicationItem.onClickPublicationItem(
									publications, positionWithoutAds, mTitle);
					} else {
						// With two header views, pos 1 (the image header) gives i = 0, the
						// publication it shows, and pos 2 gives 1.
						int i = pos - (listView.getHeaderViewsCount() - 1);
						iOnClickPublicationItem.onClickPublicationItem(
								publications, i, mTitle);
					}
				}
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (ConnectivityUtils.isConnected(getActivity())) {
					// Only one refresh service runs at a time. isUpdating is cleared by the
					// receiver, on both the success and the error broadcast, or when the view goes;
					// it survives recreation through the saved state while the service runs.
					if (!isUpdating) {
						// The service reads these three extras. The pair has to match so that its
						// broadcast reaches this receiver's filter.
						Intent intent = new Intent(getActivity(),
								RefreshContentIntentService.class);
						intent.putExtra("xml", xml);
						intent.putExtra("mCategoria", mCategoria);
						intent.putExtra("mSubcategoria", mSubcategoria);
						getActivity().startService(intent);
						// The padding footer is dropped while loading. A layout listener re-adds
						// it once the results arrive.
						listView.removeFooterView(dummyFooter);
						isUpdating = true;
					}
				} else {
					showAlert();
					listView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Expects publications to be non-null. A non-empty list fills the header from element 0 and
	 * installs a ContentListAdapter, also stored in TelvaApplication.listAdapter. An empty list
	 * shows one "no news" row and collapses the header.
	 */
	private void initListView() {
		listView.setHeaderDividersEnabled(true);
		final ProgressBar mProgress = (ProgressBar) header
				.findViewById(R.id.loading_image);
		final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		if (publications.size() > 0) {
			BitmapUtils.loadImagen(getActivity(), topImage,
					publications.get(0).getMediaUrlImagen(),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							mProgress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							mProgress.setVisibility(View.GONE);
							// On failure, the image background is cleared and the header goes back
							// to wrap-content height.
							topImage.setBackgroundResource(0);
							header.setLayoutParams(params);
							header.requestLayout();
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage == null) {
								// A null bitmap is replaced with the telva_400 placeholder.
								topImage.setImageResource(R.drawable.telva_400);
							}
							mProgress.setVisibility(View.GONE);
							if (publications.get(0).getMediaType()
									.equals("video")) {
								topVideoButton.setVisibility(View.VISIBLE);
							}
							header.setLayoutParams(params);
							topImage.setBackgroundResource(0);
							
							// The loaded image changes the header height, so the footer padding is
							// recomputed once on the next layout.
							listView.getViewTreeObserver().addOnGlobalLayoutListener(
									new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											listView.getViewTreeObserver()
													.removeGlobalOnLayoutListener(this);
											if (getListViewHeight(listView) < screenHeight) {
												listView.removeFooterView(dummyFooter);
												dummyFooter
														.setLayoutParams(new AbsListView.LayoutParams(
																AbsListView.LayoutParams.MATCH_PARENT,
																screenHeight
																- getListViewHeight(listView)));
												listView.addFooterView(dummyFooter,
														null, false);
												listView.hideHeader();
											}
										}
									});
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							mProgress.setVisibility(View.GONE);
							topImage.setImageResource(R.drawable.broken_image);
						}
					});
			if (!ConnectivityUtils.isConnected(context)) {
				// Offline, the spinner is hidden right away.
				mProgress.setVisibility(View.GONE);
			}
			// Both texts are parsed as HTML. The media title goes to the header title and the
			// publication title to the summary.
			topTitle.setText(Html.fromHtml(publications.get(0).getMediaTitle()));
			topSummary.setText(Html.fromHtml(publications.get(0).getTitle()));
			header.setVisibility(View.VISIBLE);
		}
		if (publications.size() > 0) {
			TelvaApplication.listAdapter = new ContentListAdapter(getActivity(), publications, SAS_PAGE_ID_BANNER);
			listView.setAdapter(TelvaApplication.listAdapter);
			// Makes the header image square: its height equals the screen width.
			FrameLayout.LayoutParams paramsImage = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					(int) TelvaUtils.getScreenWidth(getActivity()));
			topImage.setLayoutParams(paramsImage);
		} else {
			String[] noNews = { getActivity().getString(
					R.string.seccion_sin_noticias) };
			listView.setAdapter(new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, noNews));
			// A 1-pixel height keeps the header in the list but effectively invisible.
			header.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 1));
		}
		addFooterView();
	}

	/**
	 * After the next layout, pads the list with the dummy footer when the estimate is short and
	 * otherwise removes it. For example, a 1280 px screen with an 80 px top bar gives 1200, and an
	 * estimate of 900 gives a 300 px footer.
	 */
	private void addFooterView() {
		screenHeight = (int) TelvaUtils.getScreenHeight(getActivity());
		screenHeight -= ((MainActivity) getActivity()).getTopBarHeight();
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// De esta forma removemos el listener para
						// no volver a ser llamado
						listView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						if (getListViewHeight(listView) < screenHeight) {
							dummyFooter
									.setLayoutParams(new AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT,
											screenHeight
													- getListViewHeight(listView)));
							// Removing first ensures the footer is never added twice.
							listView.removeFooterView(dummyFooter);
							listView.addFooterView(dummyFooter, null, false);
							listView.hideHeader();
						} else {
							listView.removeFooterView(dummyFooter);
						}
					}
				});
	}

	/**
	 * Estimates rather than measures the content height. With at least two children it assumes
	 * every row is as tall as child 1. For example, 10 publications, 200 px rows and a 600 px
	 * header give 9 * 200 + 600 = 2400. Otherwise it returns child 0's height, or 0 when there is
	 * no child.
	 */
	private int getListViewHeight(PullToRefreshListView list) {
		int listviewHeight = 0;
		if (list.getChildCount() >= 2) {
			int rowHeight;
			if (list.getChildAt(1) != null) {
				rowHeight = list.getChildAt(1).getHeight();
			} else {
				rowHeight = 0;
			}
			listviewHeight = (publications.size() - 1) * rowHeight
					+ header.getHeight();
		} else {
			View v = list.getChildAt(0);
			int rowHeight;
			if (v != null) {
				rowHeight = list.getChildAt(0).getHeight();
			} else {
				rowHeight = 0;
			}
			listviewHeight = rowHeight;
		}

		return listviewHeight;
	}

	/**
	 * On success it replaces publications with the parcelable list stored under Publication's
	 * class name, rebuilds the list and re-checks the title. On error it shows a dialog and keeps
	 * the old data. Both paths end the pull indicator and clear isUpdating.
	 */
	private class RefreshListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (("com.lanrelor.telva.ACTUALIZACION_PUBLICACIONES_FINALIZADA" + mCategoria + mSubcategoria)
					.equals(intent.getAction())) {
				publications = intent
						.getParcelableArrayListExtra(Publication.class.getName());
				initListView();
				listView.onRefreshComplete();
				listView.invalidate();
				Handler handler = new Handler();
				handler.post(updateTopBarTask);
				isUpdating = false;
			}
			if (("com.lanrelor.telva.ERROR_ACTUALIZANDO_PUBLICACIONES" + mCategoria + mSubcategoria)
					.equals(intent.getAction())) {
				TelvaDialog mDialog = new TelvaDialog(getActivity(),
						getString(R.string.dialog_error_downloading_info), null);
				mDialog.show();
				listView.onRefreshComplete();
				isUpdating = false;
				floatTitle.setVisibility(View.VISIBLE);
				
				// addFooterView's listener calls getListViewHeight, which reads
				// publications.size(), so a failed first load needs an empty list here.
				if(publications == null){
					publications = new ArrayList<Publication>();
				}
				addFooterView();
			}
		}
	}

	private final Runnable updateTopBarTask = new Runnable() {

		@Override
		public void run() {
			int[] location = new int[2];
			fixedTitle.getLocationInWindow(location);
			if (threshold < 0)
				threshold = location[1];
			int scrollOffset = location[1];
			if (scrollOffset <= threshold) {
				floatTitle.setVisibility(View.VISIBLE);
			} else {
				floatTitle.setVisibility(View.GONE);
			}

		}
	};

	/**
	 * Shows the default TelvaDialog. It is used for the offline case in onCreate and in the
	 * refresh listener.
	 */
	private void showAlert() {
		TelvaDialog mDialog = new TelvaDialog(getActivity());
		mDialog.show();
	}
}
