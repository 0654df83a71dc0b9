/*
 * Shows the list of contests, loading it from the local database and refreshing it through a
 * background service whose result comes back as local broadcasts. The host activity supplies
 * click, background-state and options callbacks in onAttach, and these are used later without null
 * checks. The isUpdating flag is shared by the pull-to-refresh listener, the broadcast receiver
 * and the saved state, so at most one refresh service start is in flight. After each list rebuild
 * a dummy footer pads short lists up to the available screen height. A floating title is shown or
 * hidden from the fixed header's position on screen.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrelor.telva.MainActivity;
import com.lanrelor.telva.R;
import com.lanrelor.telva.TelvaApplication;
import com.lanrelor.telva.adapter.ConcursosListAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IBackgroundable;
import com.lanrelor.telva.interfaz.IHomeOptions;
import com.lanrelor.telva.interfaz.IOnClickConcursoItem;
import com.lanrelor.telva.modelo.Concurso;
import com.lanrelor.telva.services.RefreshConcursosIntentService;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.telva.view.PullToRefreshListView;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment que contiene la pantalla de Concursos
 * 
 */
public class ConcursosFragment extends Fragment {

	private GestorDB gestorDB;
	private List<Concurso> listaConcursos;
	private PullToRefreshListView listView;
	private TextView floatTitle, fixedTitle;
	private View dummyFooter;
	private int screenHeight;
	/**
	 * Negative value means "not yet measured": the first run of updateTitleTask replaces it with
	 * the header's Y position in the window.
	 */
	private float threshold = -0.5f;
	private IOnClickConcursoItem iOnClickConcursoItem;
	final private LogManager logManager = new LogManager(
			ConcursosFragment.class.getName());
	private final RefreshListReceiver receiver = new RefreshListReceiver();
	/**
	 * Saved in the instance state so a recreated view does not start a second refresh while one is
	 * still running.
	 */
	private boolean isUpdating = false;
	private IBackgroundable iBackgroundable;
	private IHomeOptions iHomeOptions;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof IOnClickConcursoItem) {
			iOnClickConcursoItem = (IOnClickConcursoItem) activity;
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
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreateView, not in onCreate.
		outState.putBoolean("isUpdating", isUpdating);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestorDB = GestorDB.getInstance(getActivity());
		if (!ConnectivityUtils.isConnected(getActivity())) {
			showAlert();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingHelper.startActivity(getActivity());
		TrackingHelper.trackPantalla(getString(R.string.concursos), null,
				System.currentTimeMillis(), "portada", "detalle menu", null,
				null);
		// Only checked when the activity reports it came back from the background. The flag is
		// cleared afterwards on every resume, so a later ordinary resume does not trigger this
		// again.
		if (iBackgroundable.isFromBackground()) {
			// Si volvemos de estar en background durante mas de 1 hora, se
			// actualiza
			if ((System.currentTimeMillis() - iBackgroundable.getHoraPausa()) > TelvaApplication.REFRESH_TIME
					&& ConnectivityUtils.isConnected(getActivity())) {
				logManager
						.info("Refrescamos contenidos tras volver de una larga pausa");
				// prepareForRefresh puts the list into its refreshing state. onRefresh then goes
				// through the listener in setListeners, which starts the service.
				listView.prepareForRefresh();
				listView.onRefresh();
			}
		}
		iBackgroundable.setFromBackground(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (savedInstanceState != null) {
			isUpdating = savedInstanceState.getBoolean("isUpdating");
		}
		// Both actions go to the same receiver and are told apart by action string in onReceive.
		// This registration is undone in onDestroyView, which keeps registration and view lifetime
		// paired.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver,
				new IntentFilter(
						"com.lanrelor.telva.ACTUALIZACION_CONCURSOS_FINALIZADA"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver,
				new IntentFilter(
						"com.lanrelor.telva.ERROR_ACTUALIZANDO_CONCURSOS"));
		iHomeOptions.hideDetailOptionsButton(true);
		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.concursos_fragment, container, false);
		dummyFooter = inflater.inflate(R.layout.dummy_footer, null);
		floatTitle = (TextView) view.findViewById(R.id.concursos_float_title);
		floatTitle.setText(R.string.concursos);
		fixedTitle = (TextView) inflater.inflate(R.layout.black_title, null);
		fixedTitle.setText(getString(R.string.concursos));
		listView = (PullToRefreshListView) view
				.findViewById(R.id.concursos_list);
		listView.addHeaderView(fixedTitle);

		setListeners();

		// Three cases. With saved, up-to-date data the cached list is shown with no network call.
		// With saved but stale data the cache is shown and a refresh starts if online. With no
		// data the list is left without an adapter and filled only by the refresh broadcast.
		// Offline, that last case shows nothing beyond the alert from onCreate.
		if (gestorDB.areConcursosSavedAndUpdated()) {
			listaConcursos = gestorDB.getConcursos();
			initListView();
			Handler handler = new Handler();
			handler.post(updateTitleTask);
		} else {
			if (gestorDB.areConcursosSaved()) {
				listaConcursos = gestorDB.getConcursos();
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
		}
		view.invalidate();
		return view;
	}

	@Override
	public void onPause() {
		TrackingHelper.stopActivity();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				receiver);
		super.onDestroyView();
	}

	private void setListeners() {
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false in every branch leaves the touch unconsumed, so the list still
				// scrolls and pulls normally.
				if (isUpdating) {
					return false;
				}
				if (listaConcursos != null && listaConcursos.size() > 0) {
					Handler handler = new Handler();
					// Posted once now and again after 100 ms, so the title check also sees the
					// header position after the scroll from this touch has moved it.
					handler.post(updateTitleTask);
					handler.postDelayed(updateTitleTask, 100);
				}
				return false;
			}

		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Taps on header rows are ignored. For example, with two header views, position 3
				// maps to listaConcursos index 1.
				if (pos >= listView.getHeaderViewsCount()) {
					int posicion = pos - listView.getHeaderViewsCount();
					iOnClickConcursoItem.onClickConcursoItem(listaConcursos
							.get(posicion));
				}
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (ConnectivityUtils.isConnected(getActivity())) {
					// Repeated pulls while a refresh is running start no new service. The flag is
					// cleared only by the receiver on success or error.
					if (!isUpdating) {
						getActivity().startService(
								new Intent(getActivity(),
										RefreshConcursosIntentService.class));
						isUpdating = true;
					}
				} else {
					showAlert();
					// Offline, the refreshing indicator is closed here because no broadcast will
					// arrive to close it.
					listView.onRefreshComplete();
				}
			}
		});

	}

	private void initListView() {
		// The adapter is stored in a static field of the application class, shared beyond this
		// fragment.
		TelvaApplication.listAdapter = new ConcursosListAdapter(getActivity(),
				listaConcursos);
		listView.setAdapter(TelvaApplication.listAdapter);
		addFooterView();
	}

	private final Runnable updateTitleTask = new Runnable() {
		public void run() {
			int[] location = new int[2];
			fixedTitle.getLocationInWindow(location);
			if (threshold < 0) {
				threshold = location[1];
			}
			int scrollOffset = location[1];

			// At the resting position the offset equals the threshold, so the float title shows.
			// When the list is pulled down the header moves below the threshold and the title
			// hides.
			if (scrollOffset <= threshold) {
				floatTitle.setVisibility(View.VISIBLE);
			} else {
				floatTitle.setVisibility(View.GONE);
			}
		}
	};

	private class RefreshListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lanrelor.telva.ACTUALIZACION_CONCURSOS_FINALIZADA"
					.equals(intent.getAction())) {
				// The refreshed list arrives as a parcelable extra keyed by the Concurso class
				// name and replaces the current list.
				listaConcursos = intent
						.getParcelableArrayListExtra(Concurso.class.getName());
				// initListView adds the footer again, so the old one is removed first to avoid
				// adding it twice.
				listView.removeFooterView(dummyFooter);
				initListView();
				listView.onRefreshComplete();
				listView.invalidate();
				Handler handler = new Handler();
				handler.post(updateTitleTask);
				isUpdating = false;
			}
			if ("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONCURSOS"
					.equals(intent.getAction())) {
				TelvaDialog mDialog = new TelvaDialog(getActivity(),
						getString(R.string.dialog_error_downloading_info), null);
				mDialog.show();
				listView.onRefreshComplete();
				isUpdating = false;
				floatTitle.setVisibility(View.VISIBLE);
				// getListViewHeight reads the list size, so an empty list stands in when the first
				// load failed.
				if (listaConcursos == null) {
					listaConcursos = new ArrayList<Concurso>();
				}
				// Removed first, as above, since the footer may already be on the list.
				listView.removeFooterView(dummyFooter);
				addFooterView();
			}
		}

	}

	private void addFooterView() {
		// Available height is the screen height minus the activity's top bar. It is stored in a
		// field so the layout callback can read it.
		screenHeight = (int) TelvaUtils.getScreenHeight(getActivity());
		screenHeight -= ((MainActivity) getActivity()).getTopBarHeight();
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Removes itself so the padding is measured only once, on the first layout
						// after this call, when row heights are known.
						listView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						if (getListViewHeight(listView) < screenHeight) {
							// Example: available height 1000 px and 3 rows of 200 px give a 400 px
							// footer, bringing the content to the available height.
							dummyFooter
									.setLayoutParams(new AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT,
											screenHeight
													- getListViewHeight(listView)));
							listView.addFooterView(dummyFooter, null, false);
							listView.hideHeader();
						} else {
							listView.removeFooterView(dummyFooter);
						}
					}
				});
	}

	private int getListViewHeight(PullToRefreshListView list) {
		int rowHeight;
		// Estimates total row height as one row's height times the number of items. For example, 4
		// items with a 150 px sample row give 600. A missing child gives 0.
		if (listaConcursos.size() > 0) {
			View v = list.getChildAt(2);
			if (v != null) {
				rowHeight = list.getChildAt(2).getHeight();
			} else {
				rowHeight = 0;
			}
		} else {
			// With no items the product is 0 whatever this child measures, so the footer fills the
			// whole available height.
			View v = list.getChildAt(1);
			if (v != null) {
				rowHeight = list.getChildAt(1).getHeight();
			} else {
				rowHeight = 0;
			}
		}

		int listviewHeight = rowHeight * listaConcursos.size();
		return listviewHeight;
	}

	private void showAlert() {
		TelvaDialog mDialog = new TelvaDialog(getActivity());
		mDialog.show();
	}

}
