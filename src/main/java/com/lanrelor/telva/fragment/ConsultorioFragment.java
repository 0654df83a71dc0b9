/*
 * Shows a pull-to-refresh list of Consulta items. Saved items come from GestorDB, and fresh ones
 * come from RefreshConsultorioIntentService, which reports back through a local broadcast that the
 * inner receiver handles by replacing listaConsultas and rebuilding the adapter and footer. A
 * header holds a fixed title, and updateTitleTask shows a floating copy once the fixed title
 * scrolls up to its first measured position, giving a sticky effect. A spacer footer pads short
 * lists to the visible screen height.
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
import com.lanrelor.telva.adapter.ConsultorioListAdapter;
import com.lanrelor.telva.database.GestorDB;
import com.lanrelor.telva.dialog.TelvaDialog;
import com.lanrelor.telva.interfaz.IBackgroundable;
import com.lanrelor.telva.interfaz.IFragmentChangeable;
import com.lanrelor.telva.interfaz.IOnClickConsultorioItem;
import com.lanrelor.telva.modelo.Consulta;
import com.lanrelor.telva.services.RefreshConsultorioIntentService;
import com.lanrelor.telva.utils.ConnectivityUtils;
import com.lanrelor.telva.utils.TelvaUtils;
import com.lanrelor.telva.utils.TrackingHelper;
import com.lanrelor.telva.view.PullToRefreshListView;
import com.lanrelor.utils.logmanager.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host must be a MainActivity, because onCreateView and addFooterView cast to it. onResume and
 * item clicks use the interface fields without null checks, so the host must also implement
 * IBackgroundable, IOnClickConsultorioItem and IFragmentChangeable.
 */
public class ConsultorioFragment extends Fragment {
	
	private PullToRefreshListView listView;
	private List<Consulta> listaConsultas;
	private GestorDB gestorDB;
	private int screenHeight;
	private View header, dummyFooter;
	private TextView fixedTitle, floatTitle;
	/**
	 * A negative value means the title has not been measured yet; the first run of updateTitleTask
	 * stores the fixed title's window y here.
	 */
	private float threshold = -0.5f;
	private final BroadcastReceiver receiver = new RefreshListReceiver();
	private final LogManager logManager = new LogManager(ConsultorioFragment.class.getName());
	private IOnClickConsultorioItem iOnClickConsultorioItem;
	private IFragmentChangeable iFragmentChangeable;
	/**
	 * Kept across instance state. While it is true, touches skip title updates and a pull does not
	 * start the service; both receiver actions set it back to false.
	 */
	private boolean isUpdating = false;
	private IBackgroundable iBackgroundable;
	
	@Override
	public void onAttach(Activity activity) {
		
		// Each cast happens only when the activity implements that interface; otherwise the field
		// stays null.
		if (activity instanceof IOnClickConsultorioItem) {
			this.iOnClickConsultorioItem = (IOnClickConsultorioItem)activity;
		}
		if (activity instanceof IFragmentChangeable) {
			this.iFragmentChangeable = (IFragmentChangeable)activity;
		}
		if (activity instanceof IBackgroundable) {
			this.iBackgroundable = (IBackgroundable)activity;
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key is Boolean's class name, and onCreateView reads it back with the same key.
		outState.putBoolean(Boolean.class.getName() , isUpdating);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.gestorDB = GestorDB.getInstance(getActivity());
		// Warns at creation when offline; onCreateView can still show saved data afterwards.
		if(!ConnectivityUtils.isConnected(getActivity())){
			showAlert();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null) {
			this.isUpdating = savedInstanceState.getBoolean(Boolean.class.getName());
		}
		// The same receiver is registered for both actions; the single unregister in onDestroyView
		// removes it from both filters.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.lanrelor.telva.ACTUALIZACION_CONSULTORIO_FINALIZADA"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONSULTORIO"));
		((MainActivity)getActivity()).showWriteConsultButton(true);
		RelativeLayout mRlContent = (RelativeLayout) inflater.inflate(R.layout.consultorio_fragment, container, false);
		header = inflater.inflate(R.layout.consultorio_header, null);
		dummyFooter = inflater.inflate(R.layout.dummy_footer, null);
		this.fixedTitle = (TextView)header.findViewById(R.id.consultorio_title);
		this.floatTitle = (TextView)mRlContent.findViewById(R.id.consultorio_float_title);
		this.listView = (PullToRefreshListView) mRlContent.findViewById(R.id.consultorio_list);
		this.listView.setBackground(R.color.black);
		fixedTitle.setText(getString(R.string.consultorio));
		floatTitle.setText(getString(R.string.consultorio));
		setListeners();
		listView.addHeaderView(header);
		listView.setHeaderDividersEnabled(false);
		// There are three cases. Saved and up to date shows the cache only. Saved but stale shows
		// the cache and refreshes if connected. With nothing saved, the header is hidden, the
		// adapter is cleared and a refresh starts if connected.
		if (gestorDB.isConsultorioSavedAndUpdated()) {
			this.listaConsultas = gestorDB.getConsultorio();
			this.initListView();
			// Posting defers the title check until after layout, so getLocationInWindow reads a
			// placed position.
			Handler handler = new Handler();
			handler.post(updateTitleTask);
		} else if (gestorDB.isConsultorioSaved()) {
			this.listaConsultas = gestorDB.getConsultorio();
			this.initListView();
			if (ConnectivityUtils.isConnected(getActivity())) {
				listView.prepareForRefresh();
				listView.onRefresh();
			}
			Handler handler = new Handler();
			handler.post(updateTitleTask);
		} else {
			if (ConnectivityUtils.isConnected(getActivity())) {
				header.setVisibility(View.GONE);
				listView.setAdapter(null);
				listView.prepareForRefresh();
				listView.onRefresh();
			}
		}
		
		return mRlContent;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TrackingHelper.startActivity(getActivity());
		TrackingHelper.trackPantalla(getString(R.string.consultorio), null, System.currentTimeMillis(), "portada", "detalle menu", null, null);
		// Refreshes only after returning from background with more than REFRESH_TIME ms since the
		// pause; the flag is cleared so later ordinary resumes do not refresh.
		if (iBackgroundable.isFromBackground() && System.currentTimeMillis() - iBackgroundable.getHoraPausa() > TelvaApplication.REFRESH_TIME) {
			if (ConnectivityUtils.isConnected(getActivity())) {
				logManager.info("Refrescamos contenidos tras volver de una larga pausa");
				listView.prepareForRefresh();
				listView.onRefresh();
			}
		}
		iBackgroundable.setFromBackground(false);
	}
	
	@Override
	public void onPause() {
		TrackingHelper.stopActivity();
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroyView();
	}
	
	private void initListView() {
		listView.setHeaderDividersEnabled(true);
		// The adapter is held in a static on TelvaApplication and is replaced on every data
		// change.
		TelvaApplication.listAdapter = new ConsultorioListAdapter(getActivity(), listaConsultas);
		listView.setAdapter(TelvaApplication.listAdapter);
		addFooterView();
	}
	
	private void addFooterView() {
		// Available height is screen height minus the top bar, e.g. 1920 - 150 = 1770.
		this.screenHeight = (int)TelvaUtils.getScreenHeight(getActivity());
		this.screenHeight -= ((MainActivity)getActivity()).getTopBarHeight();
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing itself on the first call makes the listener run once per addFooterView
				// call, after the rows are laid out.
				listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (getListViewHeight(listView) < screenHeight) {
					// Example: 1770 available and 3 rows of 200 gives a footer 1170 tall. The
					// footer is removed before being added so it never appears twice, and it is
					// added as not selectable.
					dummyFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, screenHeight - getListViewHeight(listView)));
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
	 * Estimates list height as one sample row's height times the item count. Child 2, 1 or 0 is
	 * sampled depending on whether items exist and on the header count, and the result is 0 when
	 * that child is not laid out yet or the list is empty.
	 */
	private int getListViewHeight(PullToRefreshListView list) {
		int rowHeight = 0;
		if (listaConsultas.size() > 0) {
			View v = list.getChildAt(2);
			if (v != null) rowHeight = list.getChildAt(2).getHeight();
		} else if (listView.getHeaderViewsCount() > 1) {
			View v = list.getChildAt(1);
			if (v != null) rowHeight = list.getChildAt(1).getHeight();
		} else {
			View v = list.getChildAt(0);
			if (v != null) rowHeight = list.getChildAt(0).getHeight();
		}
		int listviewHeight = rowHeight * listaConsultas.size();
		return listviewHeight;
	}
	
	private void setListeners() {
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Updates now and again 100 ms later to catch where the list has moved to;
				// returning false lets the list still handle the touch.
				if (!isUpdating) {
					Handler handler = new Handler();
					handler.post(updateTitleTask);
					handler.postDelayed(updateTitleTask, 100);
				}
				return false;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Positions include header views, so the header count is subtracted to index
				// listaConsultas; header clicks still mark the fragment as changed.
				if (pos >= listView.getHeaderViewsCount()) {
					final int i = pos - listView.getHeaderViewsCount();
					iOnClickConsultorioItem.onClickConsultorioItem(listaConsultas.get(i));
				}
				iFragmentChangeable.setChanged(true);
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (ConnectivityUtils.isConnected(getActivity())) {
					if (!isUpdating) {
						getActivity().startService(new Intent(getActivity(), RefreshConsultorioIntentService.class));
					}
				} else {
					// When offline, the refresh animation is ended at once so the list does not
					// stay in its refreshing state.
					showAlert();
					listView.onRefreshComplete();
				}
			}
		});
	}
	
	private void showAlert() {
		TelvaDialog mDialog = new TelvaDialog(getActivity());
		mDialog.show();
	}
	
	/**
	 * Animacion del título del consultorio para hacer el efecto de sticky
	 */
	private final Runnable updateTitleTask = new Runnable() {
		public void run() {
			int[] loc = new int[2];
			fixedTitle.getLocationInWindow(loc);
			// The first run records the fixed title's resting y. Later, the floating title shows
			// while the fixed one is at or above that y and hides when it is pulled below it.
			if (threshold < 0f) {
				threshold = loc[1];
			}
			int top = loc[1];
			if (top <= threshold) {
				floatTitle.setVisibility(View.VISIBLE);
			} else {
				floatTitle.setVisibility(View.GONE);
			}
		}
	};
	
	
	//  -----------------------------------------------
	//                                                |
	//  			CLASE INTERNA  (RECEIVER)			  |
	//                                                |
	//  -----------------------------------------------
	
	private class RefreshListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lanrelor.telva.ACTUALIZACION_CONSULTORIO_FINALIZADA".equals(intent.getAction())) {
				// The new list arrives as a parcelable extra keyed by Consulta's class name;
				// initListView then rebuilds the adapter and footer.
				listaConsultas = intent.getParcelableArrayListExtra(Consulta.class.getName());
				initListView();
				// The header may have been hidden when nothing was saved.
				header.setVisibility(View.VISIBLE);
				listView.onRefreshComplete();
				listView.invalidate();
				Handler handler = new Handler();
				handler.post(updateTitleTask);
				isUpdating = false;
			}
			if ("com.lanrelor.telva.ERROR_ACTUALIZANDO_CONSULTORIO".equals(intent.getAction())) {
				TelvaDialog mDialog = new TelvaDialog(getActivity(), getString(R.string.dialog_error_downloading_info), null);
				mDialog.show();
				listView.onRefreshComplete();
				isUpdating = false;
				floatTitle.setVisibility(View.VISIBLE);
				// Kept non-null so the footer's height check can call size() after a failed first
				// download.
				if (listaConsultas == null) {
					listaConsultas = new ArrayList<Consulta>();
				}
				addFooterView();
			}
		}
		
	}
	
}
