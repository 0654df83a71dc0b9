/*
 * Shows the blog posts stored under one parent link as a pull-to-refresh list, with a floating
 * copy of the title shown whenever the title header inside the list sits at or above where it was
 * first laid out. Posts come from GestorDB when stored there, and a refresh starts
 * RefreshSubBlogIntentService with the link, whose success or error broadcast reaches
 * RefreshListReceiver only between onCreateView and onDestroyView. The isUpdating flag is shared
 * by the refresh listener, the touch listener and the receiver, so only one service run is started
 * at a time. setArguments must supply the title and link before the view is built, unless they are
 * restored from saved state.
 */
package com.lanrelor.telva.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.adapter.SubBlogListAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IBackgroundable;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickBlogPostItem;
import com.lanrelor.telva.modelo.BlogPost;
import com.lanrelor.telva.services.RefreshSubBlogIntentService;
import com.lanrelor.telva.utils.AdsUtils;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.telva.view.PullToRefreshListView;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.List;

public class SubBlogFragment extends Fragment {

	/**
	 * fixedTitle is the list header and scrolls with the rows, while floatTitle stays in the
	 * layout and is shown or hidden by updateTitleTask.
	 */
	private TextView fixedTitle, floatTitle; 
	/**
	 * A negative value means the header's position has not been measured yet, and the first run of
	 * updateTitleTask stores its window y here.
	 */
	private float threshold = -0.5f;
	private String title, parentLink;
	/**
	 * The adapter holds this same list, which is why the receiver refills it in place instead of
	 * replacing it.
	 */
	private List<BlogPost> blogPosts;
	private PullToRefreshListView listView;

	private IOnClickBlogPostItem iOnClickBlogPostItem;
	private GestorDB gestorDB;
	private IBackgroundable iBackgroundable;
	private IHomeOptions iHomeOptions;

	/**
	 * Screen height minus the top bar height, which is the height that the list plus the footer
	 * padding should reach.
	 */
	private int screenHeight;
	private View dummyFooter;

	private final RefreshListReceiver receiver = new RefreshListReceiver();
	
	private final LogManager logManager= new LogManager(SubBlogFragment.class.getName());

	private PublisherInterstitialAd mPublisherInterstitialAd;
	/**
	 * Lets the ad listener skip showing an interstitial that loads after the view is gone.
	 */
	private boolean viewDestroyed;
	
	private boolean isUpdating = false;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof IOnClickBlogPostItem) {
			iOnClickBlogPostItem = (IOnClickBlogPostItem) activity;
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
	 * Sets plain fields instead of a Bundle, and onSaveInstanceState carries them across
	 * recreation under the keys "title" and "parentLink".
	 */
	public void setArguments(String title, String pLink) {
		this.title = title;
		this.parentLink = pLink;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("parentLink", parentLink);
		outState.putBoolean("isUpdating", isUpdating);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestorDB = GestorDB.getInstance(getActivity());
		if (!ConnectivityUtils.isConnected(getActivity())) {
			showAlert();
		}
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			parentLink = savedInstanceState.getString("parentLink");
			isUpdating = savedInstanceState.getBoolean("isUpdating");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		
		// Reset on every view creation so a reloaded interstitial can be shown again.
		viewDestroyed = false;

		// Registered before any refresh below can start, so the service's result broadcast cannot
		// arrive unheard.
		IntentFilter filter = new IntentFilter("com.lanrelor.telva.ACTUALIZACION_SUBBLOG_FINALIZADA");
		filter.addAction("com.lanrelor.telva.ERROR_ACTUALIZANDO_SUBBLOG");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, filter);

		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			parentLink = savedInstanceState.getString("parentLink");
			// A saved refresh holds back the next one only while it runs, as only then does its
			// broadcast reach the receiver registered above.
			isUpdating = savedInstanceState.getBoolean("isUpdating") && TelvaUtils.isServiceRunning(getActivity(), RefreshSubBlogIntentService.class);
		}
		
		iHomeOptions.hideDetailOptionsButton(true);

		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.subblog_fragment, container, false);

		// Inflated without a parent, so addFooterView sets its layout params before it is added.
		dummyFooter = inflater.inflate(R.layout.dummy_footer, null);

		floatTitle = (TextView) view.findViewById(R.id.blog_float_title);
		floatTitle.setText(title);

		fixedTitle = (TextView) inflater.inflate(R.layout.black_title, null);
		fixedTitle.setText(title);

		listView = (PullToRefreshListView) view.findViewById(R.id.blog_list);
		// Because of this header, click positions count it first and must be shifted by the header
		// count.
		listView.addHeaderView(fixedTitle);
		
				
		addInterstitial();

		setListeners();

		// Up-to-date data is shown without a request, stale stored data is shown and then
		// refreshed when online, a link with no stored data starts an empty refresh when online,
		// and otherwise only a no-connection dialog is shown.
		if (gestorDB.isBlogSavedAndUpToDate(parentLink, System.currentTimeMillis())) {
			blogPosts = gestorDB.getAllBlogPosts(parentLink);
			initListView();
			Handler handler = new Handler();
			// Posted so that it runs after layout, when the header has a window position from
			// which the threshold can be taken.
			handler.post(updateTitleTask);
		} else if (gestorDB.isBlogInDatabase(parentLink)) {
			blogPosts = gestorDB.getAllBlogPosts(parentLink);
			initListView();
			if (ConnectivityUtils.isConnected(getActivity())) {
				listView.prepareForRefresh();
				listView.onRefresh();
			}
		} else if (ConnectivityUtils.isConnected(getActivity())) {
			listView.setAdapter(null);
			listView.prepareForRefresh();
			listView.onRefresh();
		} else {
			TelvaDialog dialog = new TelvaDialog(getActivity(), getString(R.string.dialog_message_no_connection), null);
			dialog.show();
		}

		view.invalidate();

		return view;
	}

	private void addInterstitial() {
		
		// The interstitial is shown as soon as it loads, and the time is saved through AdsUtils,
		// presumably for the next shouldRequestInterstitial check.
		if(AdsUtils.shouldRequestInterstitial(getActivity())){ 
		// Prepara el intersticial
		mPublisherInterstitialAd = new PublisherInterstitialAd(getActivity());
		mPublisherInterstitialAd.setAdUnitId("AD_UNIT_ID_PLACEHOLDER");

		PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();

		publisherAdRequestBuilder.addCustomTargeting("p", "f,html5");

		mPublisherInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				if (!viewDestroyed) {
					mPublisherInterstitialAd.show();
					AdsUtils.setLastInterstitialShown(getActivity(), System.currentTimeMillis());
				}
			}

			@Override
			public void onAdClosed() {
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				logManager.error("Interstitial failed to load: (" + errorCode + ")");
			}
		}); 

		mPublisherInterstitialAd.loadAd(publisherAdRequestBuilder.build());
		}
	}
	
	@Override
	public void onResume() {
		TrackingHelper.startActivity(getActivity());
		TrackingHelper.trackPantalla(getString(R.string.blogs), title, System.currentTimeMillis(), "Portada", "detalle submenu", null, null);
		// Refreshes only when the fragment returns from the background after a pause of more than
		// 3600000 ms and the device is online. The flag is then cleared so an ordinary resume does
		// not count as a return.
		if(iBackgroundable.isFromBackground() && System.currentTimeMillis()- iBackgroundable.getHoraPausa()>3600000 && ConnectivityUtils.isConnected(getActivity())){
			logManager.info("Refrescamos contenidos tras volver de una larga pausa");
			listView.prepareForRefresh();
			listView.onRefresh();
		}
		iBackgroundable.setFromBackground(false);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		TrackingHelper.stopActivity();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		viewDestroyed = true;
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				receiver);
		// A refresh still running now ends unheard, so it must not hold back the next one.
		isUpdating = false;
	}

	private void setListeners() {

		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Checks the title now and again 50 ms later so the float title follows the list
				// after it moves. Returning false leaves the touch to the list, so scrolling and
				// pulling still work.
				if (!isUpdating) {
					Handler handler = new Handler();
					handler.post(updateTitleTask);
					handler.postDelayed(updateTitleTask, 50);
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// For example, with one header a tap at pos 3 gives realPosition 2, which the
				// check below ignores, and taps on the header itself give negative values and are
				// skipped.
				int realPosition = pos - listView.getHeaderViewsCount();
				
				if(pos>=listView.getHeaderViewsCount()){ // Cuando se pulsa un item de la lista, que no sea el título
					int positionWithoutAds = AdsUtils.getPositionWithoutAds(pos,realPosition, 0, listView);
					// Taps at list positions 2, 5 and 11 after the headers never open a post.
					// Other taps pass the index from AdsUtils, not realPosition, to the callback.
					if (realPosition != 2 && realPosition != 5 && realPosition != 11) {
						iOnClickBlogPostItem.onClickBlogPostItem(blogPosts, positionWithoutAds, title);
					}
				}
			}
		});
		

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {

				if (ConnectivityUtils.isConnected(getActivity())) {
					// isUpdating keeps a second pull from starting another service run. It is
					// cleared by one of the two broadcasts handled in RefreshListReceiver, or when
					// the view that would hear them goes.
					if (!isUpdating) {
						Intent i = new Intent(getActivity(), RefreshSubBlogIntentService.class);
						i.putExtra("xml", parentLink);
						getActivity().startService(i);
						// The padding footer is dropped during a refresh, and addFooterView
						// decides again once the result arrives.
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

	@SuppressWarnings("unchecked")
	private void initListView() {
		// The adapter is kept in a static field on TelvaApplication, where code outside this
		// fragment can reach it.
		TelvaApplication.listAdapter = new SubBlogListAdapter(
				getActivity(), blogPosts);
		listView.setAdapter(TelvaApplication.listAdapter);
		addFooterView();
	}

	private void addFooterView() {

		screenHeight = (int) TelvaUtils.getScreenHeight(getActivity());
		screenHeight = screenHeight - ((MainActivity) getActivity()).getTopBarHeight(); 

		// The size is measured only after layout, because row heights are zero before the rows
		// have been laid out.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// Removed at once so each addFooterView call measures only on the next layout
				// pass.
				listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// For example, with screenHeight 1000 and six rows of 100, the estimate is 600, so
				// a footer 400 tall is added, which cannot be selected, and the list fills the
				// screen.
				if (getListViewHeight(listView) < screenHeight) {
					dummyFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							screenHeight - getListViewHeight(listView)));
					// Removing before adding keeps repeated calls from stacking several footers.
					listView.removeFooterView(dummyFooter);
					listView.addFooterView(dummyFooter, null, false);
					listView.hideHeader();
				} else {
					listView.removeFooterView(dummyFooter);
				}
			}
		});
	}

	private int getListViewHeight(PullToRefreshListView listView) {

		// The second visible child's height is taken as the row height for every post, and before
		// it exists the estimate is 0.
		int rowHeight = (listView.getChildAt(1) != null ? listView.getChildAt(1).getHeight() : 0); 
		int listviewHeight = rowHeight * blogPosts.size();
		return listviewHeight;
	}

	private class RefreshListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lanrelor.telva.ACTUALIZACION_SUBBLOG_FINALIZADA".equals(intent.getAction())) {
				// The service sends the posts as a parcelable list keyed by the BlogPost class
				// name.
				ArrayList<BlogPost> posts = intent.getParcelableArrayListExtra(BlogPost.class.getName());
				
				
				// The existing list is refilled in place rather than reassigned, and the list's own
				// adapter, under the header wrapper, is notified. Without an adapter or list, a new
				// adapter is built over the received posts.
				ListAdapter adapter = listView.getAdapter() != null ? ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : null;
				if (adapter != null &&  blogPosts!=null) {
					blogPosts.clear();
					blogPosts.addAll(posts);
					((BaseAdapter) adapter).notifyDataSetChanged();
					addFooterView();
				} else {
					blogPosts = posts;
					initListView();
				}
				listView.onRefreshComplete();
				listView.invalidate();
				Handler handler = new Handler();
				handler.post(updateTitleTask);
				// Cleared only after the list is updated, so touch-driven title checks resume once
				// the new rows are in place.
				isUpdating = false;
			}
			if ("com.lanrelor.telva.ERROR_ACTUALIZANDO_SUBBLOG"
					.equals(intent.getAction())) {
				TelvaDialog mDialog = new TelvaDialog(getActivity(), getString(R.string.dialog_error_downloading_info), null);
				mDialog.show();
				listView.onRefreshComplete();
				isUpdating = false;
				// After a failed refresh the float title is shown again whatever the header's
				// position.
				floatTitle.setVisibility(View.VISIBLE);
				// An empty list lets addFooterView's size estimate run after a failure that left
				// no posts.
				if(blogPosts==null){
					blogPosts = new ArrayList<BlogPost>();
				}
				addFooterView();
			}
		}
	}

	/**
	 * The first run records the header's window y as the threshold. After that, the float title is
	 * visible when the header is at or above it and hidden when it is lower, for example while the
	 * list is pulled down. With a threshold of 200, y 150 shows it and y 260 hides it.
	 */
	private final Runnable updateTitleTask = new Runnable() {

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
	 * Shows a TelvaDialog built from the activity alone, the form used when there is no
	 * connection.
	 */
	private void showAlert() {
		TelvaDialog mDialog = new TelvaDialog(getActivity());
		mDialog.show();
	}
}
