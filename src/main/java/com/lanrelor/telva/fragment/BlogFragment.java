/*
 * Shows the blog directories in a pull-to-refresh list, taking them from the local database and
 * starting RefreshBlogsIntentService when they are stale or missing and the device is online. The
 * service answers with a finished or error local broadcast, which the inner receiver handles by
 * rebuilding the adapter or showing an error dialog. The isUpdating flag allows only one refresh
 * at a time. A floating title is shown or hidden by comparing the fixed header title's window
 * position with where it was first measured. A dummy footer pads short lists to the screen height.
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
import android.widget.TextView;

import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.adapter.BlogListAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IBackgroundable;
import com.lanrelor.telva.interfaz.IFragmentChangeable;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickBlogItem;
import com.lanrelor.telva.modelo.BlogDirectory;
import com.lanrelor.telva.services.RefreshBlogsIntentService;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.telva.view.PullToRefreshListView;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.List;

public class BlogFragment extends Fragment {

	/**
	 * Each of these four is set only when the activity implements that interface, and later code
	 * calls them without a null check, so the host must implement all four.
	 */
	private IOnClickBlogItem iOnClickBlogItem;
	private IFragmentChangeable iFragmentChangeable;
	private IBackgroundable iBackgroundable;
	private IHomeOptions iHomeOptions;
	private List<BlogDirectory> blogDirectories;
	private TextView floatTitle;
	private TextView fixedTitle;
	private PullToRefreshListView listView;
	private View dummyFooter;
	private GestorDB gestorDB;
	/**
	 * A negative value means not yet measured; the first run of updateTitleTask replaces it with
	 * the fixed title's window y, which then stays as the reference.
	 */
	private float threshold = -0.5f;
	private int screenHeight;
	/**
	 * One instance is registered for both actions, so the single unregister in onDestroyView
	 * removes both.
	 */
	private final RefreshListReceiver receiver = new RefreshListReceiver();
	private final LogManager logManager = new LogManager(BlogFragment.class.getName());
	private boolean isUpdating = false;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof IOnClickBlogItem) {
			iOnClickBlogItem = (IOnClickBlogItem) activity;
		}
		if (activity instanceof IFragmentChangeable) {
			iFragmentChangeable = (IFragmentChangeable) activity;
		}
		if (activity instanceof IBackgroundable) {
			iBackgroundable = (IBackgroundable) activity;
		}
		if (activity instanceof IHomeOptions) {
			iHomeOptions = (IHomeOptions) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.gestorDB = GestorDB.getInstance(getActivity());

		if (!ConnectivityUtils.isConnected(getActivity())) {
			showAlert();
		}
	}

	/**
	 * The receiver is registered before any refresh below can start the service, so the service's
	 * broadcast has somewhere to land.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Comprobamos si la aplicación está actualizando los blogs
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver,
				new IntentFilter("com.lanrelor.telva.ACTUALIZACION_BLOGS_FINALIZADA"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver,
				new IntentFilter("com.lanrelor.telva.ERROR_ACTUALIZANDO_BLOGS"));

		View view = inflater.inflate(R.layout.blog_fragment, container, false);
		iHomeOptions.hideDetailOptionsButton(true);
		
		dummyFooter = inflater.inflate(R.layout.dummy_footer, null);
		floatTitle = (TextView) view.findViewById(R.id.blog_float_title);
		floatTitle.setText(getString(R.string.blogs));

		fixedTitle = (TextView) inflater.inflate(R.layout.black_title, null);
		fixedTitle.setText(getString(R.string.blogs));

		listView = (PullToRefreshListView) view.findViewById(R.id.blog_list);
		// The fixed title counts as a header, so item positions are offset by
		// getHeaderViewsCount() in the click listener.
		listView.addHeaderView(fixedTitle);
		setListeners();

		// Three cases: data up to date shows the cache; data stale but present shows the cache and
		// refreshes if online; no data refreshes if online. In the last case the list stays
		// without an adapter until the receiver builds one. prepareForRefresh then onRefresh shows
		// the refresh header and runs the OnRefreshListener set in setListeners.
		if (gestorDB.isBlogDirectorySavedAndUpToDate()) {
			blogDirectories = gestorDB.getAllBlogDirectories();
			initListView();
			Handler handler = new Handler();
			handler.post(updateTitleTask);
		} else if (gestorDB.isBlogDirectoryInDatabase()) {
			blogDirectories = gestorDB.getAllBlogDirectories();
			initListView();
			if (ConnectivityUtils.isConnected(getActivity())) {
				listView.prepareForRefresh();
				listView.onRefresh();
			}
		} else {
			if (ConnectivityUtils.isConnected(getActivity())) {
				listView.setAdapter(null);
				listView.prepareForRefresh();
				listView.onRefresh();
			}
		}
		
		return view;
	}

	@Override
	public void onResume() {
		TrackingHelper.startActivity(getActivity());
		TrackingHelper.trackPantalla(getString(R.string.blogs), null, System.currentTimeMillis(),
				"portada", "detalle menu", null, null);

		// Refreshes only after returning from background with a pause longer than REFRESH_TIME.
		// Clearing the flag afterwards stops a later resume that did not pass through background
		// from refreshing again.
		if (iBackgroundable.isFromBackground() && System.currentTimeMillis() - iBackgroundable.getHoraPausa() > TelvaApplication.REFRESH_TIME
				&& ConnectivityUtils.isConnected(getActivity())) {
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
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		// A refresh still running now ends unheard, so it must not hold back the next one.
		isUpdating = false;
	}

	private void setListeners() {

		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The title check is posted now and again 50 ms later so it also sees the position
				// after the touch has moved the list. Returning false lets the list handle the
				// scroll itself.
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
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Header taps are ignored. For example, if getHeaderViewsCount() is 2, pos 2 maps
				// to blogDirectories index 0.
				if (pos >= listView.getHeaderViewsCount()) {
					int i = pos - listView.getHeaderViewsCount();
					iOnClickBlogItem.onClickBlogItem(blogDirectories.get(i).getTitle(),
							blogDirectories.get(i).getLink());
					iFragmentChangeable.setChanged(true);
				}
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (ConnectivityUtils.isConnected(BlogFragment.this.getActivity())) {

					// isUpdating stops a second service start while one refresh is running. The
					// finished or error broadcast clears it, or onDestroyView.
					if (!isUpdating) {
						BlogFragment.this.getActivity().startService(
								new Intent(BlogFragment.this.getActivity(), RefreshBlogsIntentService.class));
						isUpdating = true;
					}

				} else {
					// Ending the refresh here matters, otherwise the refresh header would stay
					// shown while offline.
					showAlert();
					listView.onRefreshComplete();
				}
			}
		});
	}

	private void initListView() {
		// The adapter is kept in the static TelvaApplication.listAdapter, and each call replaces
		// it with a new one.
		TelvaApplication.listAdapter = new BlogListAdapter(getActivity(), blogDirectories);
		listView.setAdapter(TelvaApplication.listAdapter);
		fixedTitle.setVisibility(View.VISIBLE);
		addFooterView();
	}

	private void addFooterView() {
		screenHeight = (int) TelvaUtils.getScreenHeight(getActivity());
		// se resta la altura de la barra superior
		screenHeight = screenHeight - ((MainActivity) getActivity()).getTopBarHeight();
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the footer is sized once per addFooterView call,
				// after the next layout pass.
				listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Example: 1000 px available, 100 px rows and 6 items give 600, so the footer gets
				// 400 px. Removing before adding keeps the footer from being added twice. When
				// rows already fill the screen, the footer is dropped.
				if (getListViewHeight(listView) < screenHeight) {
					dummyFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight
							- getListViewHeight(listView)));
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
	 * Estimates the content height as the height of child 1 times the item count. For example, a
	 * 120 px row and 5 items give 600. The result is 0 when that child is not laid out yet.
	 */
	private int getListViewHeight(PullToRefreshListView list) {
		int row = 0;
		if (list.getChildAt(1) != null) {
			row = list.getChildAt(1).getHeight();
		}
		int listviewHeight = row * (blogDirectories.size());
		return listviewHeight;
	}
	
	private class RefreshListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lanrelor.telva.ACTUALIZACION_BLOGS_FINALIZADA".equals(intent.getAction())) {

				// The list arrives as a parcelable extra keyed by BlogDirectory's class name, and
				// it replaces the cached list before the adapter is rebuilt.
				blogDirectories = intent
						.getParcelableArrayListExtra(BlogDirectory.class.getName());
				initListView();
				listView.onRefreshComplete();
				listView.invalidate();
				Handler handler = new Handler();
				handler.post(updateTitleTask);
				isUpdating = false;
			}

			if ("com.lanrelor.telva.ERROR_ACTUALIZANDO_BLOGS".equals(intent.getAction())) {
				TelvaDialog mDialog = new TelvaDialog(getActivity(),
						getString(R.string.dialog_error_downloading_info), null);
				mDialog.show();
				listView.onRefreshComplete();
				isUpdating = false;
				floatTitle.setVisibility(View.VISIBLE);
				// The old list is kept on error. An empty list stands in when there was none, so
				// getListViewHeight can call size() during the footer recompute.
				if (blogDirectories == null) {
					blogDirectories = new ArrayList<BlogDirectory>();
				}

				addFooterView();
			}
		}

	}

	private void showAlert() {
		TelvaDialog mDialog = new TelvaDialog(getActivity());
		mDialog.show();
	}

	// Muestra u oculta el título flotante según la posición del título fijo
	private final Runnable updateTitleTask = new Runnable() {
		@Override
		public void run() {
			int[] location = new int[2];
			fixedTitle.getLocationInWindow(location);
			// Example: the first run stores y 150. Later, y 150 or 40 means the fixed title is at
			// or above its start, so the float title shows. y 210, while pulled down, hides it.
			if (threshold < 0) {
				threshold = location[1];
			}
			int scrollOffset = location[1];
			if (scrollOffset <= threshold) {
				floatTitle.setVisibility(View.VISIBLE);
			} else {
				floatTitle.setVisibility(View.GONE);
			}
		}
	};

}
